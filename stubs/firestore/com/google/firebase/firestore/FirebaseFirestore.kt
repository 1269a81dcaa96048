// Stand-in for Cloud Firestore (firebase-firestore is served by no registry here): documents kept
// in memory in this process, with just the members LocationService uses, on the real Task API.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    internal val documents = ConcurrentHashMap<String, MutableMap<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(firestore.documents[path]?.let { synchronized(it) { HashMap(it) } }))

    /** Replaces the whole document with data, creating it when absent. */
    fun set(data: Any): Task<Void> {
        @Suppress("UNCHECKED_CAST")
        firestore.documents[path] = HashMap(data as Map<String, Any?>)
        return Tasks.forResult(null)
    }

    /** Changes the named fields of an existing document; fails when the document is absent. */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val document = firestore.documents[path]
            ?: return Tasks.forException(IllegalStateException("NOT_FOUND: No document to update: $path"))
        synchronized(document) {
            document[field] = value
            for (i in moreFieldsAndValues.indices step 2) {
                document[moreFieldsAndValues[i] as String] = moreFieldsAndValues[i + 1]
            }
        }
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(private val fields: Map<String, Any?>?) {
    fun exists() = fields != null

    fun getData(): Map<String, Any?>? = fields
}

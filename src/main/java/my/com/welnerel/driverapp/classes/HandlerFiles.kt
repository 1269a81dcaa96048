/*
 * Reads, writes and lists text files in the app's private files directory, under an optional
 * relative folder path. writeFile first creates each missing folder along the path, then writes
 * the file. readFile, countFile and getFileList resolve the same kind of paths against filesDir.
 * When the folder path is empty, openFileOutput and openFileInput are used instead, and they work
 * at the top level of the same directory.
 */
package my.com.welnerel.driverapp.classes

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.ArrayList

class HandlerFiles(var context: Context, var activity: Activity){

    /**
     * Returns false for an empty filename or empty data, so this method cannot empty a file; use
     * clearFile for that. Existing content is replaced, not appended to.
     */
    fun writeFile(filepath: String, filename:String, dataStr:String): Boolean {
        if (filename == "") {
            return false
        }
        if (dataStr == "") {
            return false
        }
        var file: File
        if (filepath != "") {
            // Builds the path one segment at a time. For "a/b" it calls mkdir on "a" and then on
            // "a/b". mkdir creates only one level, so parents must come first.
            val fileArray = filepath.split("/")
            Log.d("FilePath", "ENTERED: ${fileArray.size}")
            var childFilePath : String = ""
            for (idx in fileArray.indices) {
                if (childFilePath == "") {
                    childFilePath = fileArray[idx]
                } else {
                    childFilePath = "${childFilePath}/${fileArray[idx]}"
                }
                Log.d("FilePath", "FILE: ${childFilePath}")
                val childFile = File(context.filesDir, childFilePath)
                if (!childFile.exists()) {
                    Log.d("File", "Not Exist $childFilePath")
                    childFile.mkdir()
                }
            }
        }
        val fileFullPath = if (filepath != "") {
            "${filepath}/${filename}"
        } else {
            filename
        }
        Log.d("Path", "${fileFullPath}")
        file = File(context.filesDir, fileFullPath)
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            val fileOut: FileOutputStream = if (filepath != "") {
                FileOutputStream(file)
            } else {
                activity.openFileOutput("${fileFullPath}", Context.MODE_PRIVATE)
            }
            // use closes the writer and its stream even when the write fails
            OutputStreamWriter(fileOut).use { it.write(dataStr) }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun checkPermission() {
    }

    /**
     * Truncates a file at the top level of filesDir. openFileOutput rejects names containing a
     * path separator. The method returns true even when the write throws.
     */
    fun clearFile(filename: String):Boolean {
        if (filename == "") {
            return false
        }
        val file = File(context.filesDir, filename)
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            val fileOut = activity.openFileOutput("${filename}", Context.MODE_PRIVATE)
            OutputStreamWriter(fileOut).use { it.write("") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Returns "" for an empty filename, a missing file or a read error. Lines are joined with
     * their line breaks removed, so "a\nb" becomes "ab".
     */
    fun readFile(filepath: String, filename:String):String {
        var dataStr = ""
        if (filename == "") {
            dataStr = ""
        } else {
            val fileFullPath = if (filepath != "") {
                "${filepath}/${filename}"
            } else {
                filename
            }
            val file = File(context.filesDir, "$fileFullPath")
            if (!file.exists()) {
                Log.i("Information", "File Not Exist")
                dataStr = ""
            } else {
                Log.i("Information", "File Exist")
                try {
                    val fileInputStream: FileInputStream = if (filepath != "") {
                        FileInputStream(file)
                    } else {
                        activity.openFileInput("${fileFullPath}")
                    }
                    val inputStreamReader = InputStreamReader(fileInputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val stringBuilder = StringBuilder()
                    var text: String? = null
                    while (bufferedReader.readLine().also { text = it } != null) {
                        stringBuilder.append(text)
                    }
                    bufferedReader.close()
                    dataStr = stringBuilder.toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return dataStr
    }

    /**
     * Counts the direct entries in the folder, both files and subfolders. Returns 0 when the
     * folder does not exist.
     */
    fun countFile(filePath:String): Int {
        val file = File(context.filesDir, "$filePath")
        if (!file.exists()) {
            return 0
        }
        return file.listFiles().size
    }

    /**
     * Returns bare names, not paths, in the order listFiles gives them. Returns an empty list when
     * the folder is missing.
     */
    fun getFileList(filePath:String): ArrayList<String> {
        val fileArray =  ArrayList<String>()
        val file = File(context.filesDir, "$filePath")
        if (file.exists()) {
            val fileDataArray = file.listFiles()
            for (i in fileDataArray.indices) {
                fileArray.add(fileDataArray[i].name)
            }
        }
        return fileArray
    }

}

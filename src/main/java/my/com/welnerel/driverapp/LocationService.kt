/*
 * Runs as a foreground service that holds a partial wake lock, receives fused location fixes and
 * writes the device position to a Firestore document named by the logged-in user's ID. onCreate
 * loads the user row and takes the wake lock, and onStartCommand registers the location callback,
 * posts the notification and starts an IO loop. The callback and the loop share the string
 * position fields: the callback stores the newest fix and its distance from the last uploaded
 * point, and the loop reads that distance every 60 s and uploads when it exceeds 100 m. IS_ACTIVE
 * is set in onCreate and cleared in onDestroy, which also ends the loop.
 */
package my.com.welnerel.driverapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.maps.android.SphericalUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import my.com.welnerel.driverapp.classes.HandlerDatabase

class LocationService : Service() {

    private val ctx = this

    lateinit var handlerDatabase: HandlerDatabase
    private lateinit var notificationManager: NotificationManager
    private lateinit var broadcastManager: LocalBroadcastManager
    private lateinit var wakelock: PowerManager.WakeLock
    private lateinit var powerManager: PowerManager
    /**
     * Stays empty until retrieveUserInfo finds a row marked as logged in, and is then used as the
     * Firestore document ID.
     */
    private var userID = ""
    private var sessionToken = ""
    /**
     * Coordinates are kept as strings; empty lastLat and lastLng mean no position has been
     * uploaded yet.
     */
    private var lastLat = ""
    private var lastLng = ""
    private var globalLat = ""
    private var globalLng = ""
    /**
     * Empty until the first fix arrives, then holds the metres between the newest fix and the last
     * uploaded point.
     */
    private var distance = ""
    private var uploadJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        handlerDatabase = HandlerDatabase(this)

        // Set before the upload loop can start, so its while condition holds from the first pass.
        IS_ACTIVE = true
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        broadcastManager = LocalBroadcastManager.getInstance(this)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off; it is taken without a
        // timeout and released only in onDestroy.
        wakelock = powerManager.run {
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name))
        }
        wakelock.acquire()
        // May call stopSelf when no user is logged in.
        retrieveUserInfo()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After the system kills and recreates a START_STICKY service it passes a null intent, so
        // for that restart no location updates or upload loop are started.
        if (intent != null) {
            startForeground()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        IS_ACTIVE = false
        // Cancelling here stops the loop at its current delay instead of waiting for the next
        // IS_ACTIVE check.
        uploadJob?.cancel()
        // Removal has to pass the same callback instance that was registered in startForeground.
        LocationServices.getFusedLocationProviderClient(ctx)
            .removeLocationUpdates(locationCallback)
        // Remove takes the notification away with the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        wakelock.release()
        super.onDestroy()
    }

    /**
     * Runs on the main looper. Distance is measured from the last uploaded point, not the previous
     * fix: if the last upload was at A and this fix is 150 m from A, distance becomes about
     * "150.0" and the next loop pass uploads.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            super.onLocationResult(result)
            result.lastLocation?.apply {
                globalLat = latitude.toString()
                globalLng = longitude.toString()
                val globalLatLng = LatLng(globalLat.toDouble(), globalLng.toDouble())
                if (lastLat.isEmpty() && lastLng.isEmpty()) {
                    // Nothing uploaded yet: use a distance above the upload threshold
                    distance = "500"
                } else {
                    val lastLatLng = LatLng(lastLat.toDouble(), lastLng.toDouble())
                    // Great-circle distance in metres.
                    distance = SphericalUtil.computeDistanceBetween(lastLatLng, globalLatLng).toString()
                }
                Log.d(getString(R.string.app_name), "Location: $globalLat, $globalLng")
            }
        }
    }

    private fun startForeground() {
        val notification = generateNotification("Location is monitored", "Your Location service is going")

        // The channel is created only on the first start; IMPORTANCE_NONE keeps the notification
        // from making sound or showing as a heads-up alert.
        if (notificationManager.getNotificationChannel(LOCATION_CHANNEL_ID) == null) {
            val notificationChannel = NotificationChannel(
                LOCATION_CHANNEL_ID,
                "Location Service",
                NotificationManager.IMPORTANCE_NONE
            ).apply {
                description = "Location tracking notification"
            }
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Asks for a fix about every 60 s, but accepts fixes as often as every 30 s.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL).apply {
            setMinUpdateIntervalMillis(FASTEST)
        }.build()

        LocationServices.getFusedLocationProviderClient(ctx)
            .requestLocationUpdates(request, locationCallback, Looper.getMainLooper())

        // Uses the fixed ID 8866, so a repeated start command replaces the same notification.
        startForeground(LOCATION_NOTIFICATION_ID, notification)

        // Upload the location to Firestore whenever the device moved more than 100 m. A new start
        // command replaces the loop of the one before.
        uploadJob?.cancel()
        // This scope is not tied to the service lifecycle; the cancel call and the IS_ACTIVE flag
        // are the only ways the loop ends.
        uploadJob = CoroutineScope(Dispatchers.IO).launch {
            // Polls every INTERVAL (60 s). onDestroy clears IS_ACTIVE and cancels the loop.
            while (IS_ACTIVE) {
                if (distance.isNotEmpty() && distance.toDouble() > 100) {
                    // Copied before the upload, so the next fix measures its distance from this
                    // point.
                    lastLat = globalLat
                    lastLng = globalLng

                    val db = Firebase.firestore
                    val userLocation = db.collection("user_location").document(userID)

                    // The timestamp uses the device's local time zone.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val currentDateTime: String = dateFormat.format(Date())

                    val collectionRef = db.collection("user_location")
                    val documentRef = collectionRef.document(userID)

                    // The read is asynchronous, so the loop does not wait for it. Its listener
                    // receives the coordinates captured when the callback runs, not when the loop
                    // pass started.
                    documentRef.get().addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val document = task.result
                            // Firestore update fails on a missing document, so a new user's
                            // document is created with set instead.
                            if (document.exists()) {
                                // Document exists, proceed with update
                                userLocation
                                    .update(
                                        "lat", globalLat,
                                        "lng", globalLng,
                                        "last_updated_datetime", currentDateTime
                                    )
                                    .addOnSuccessListener {
                                        Log.d(
                                            "myapp",
                                            "DocumentSnapshot successfully updated!"
                                        )
                                    }
                                    .addOnFailureListener { e ->
                                        Log.w(
                                            "myapp",
                                            "Error updating document",
                                            e
                                        )
                                    }
                                // Logged as soon as the update is issued, before its outcome is
                                // known.
                                Log.d("FIRESTORE", "Location updated")
                            } else {
                                // Document does not exist, create it
                                val initData = hashMapOf(
                                    "lat" to globalLat,
                                    "lng" to globalLng,
                                    "last_updated_datetime" to currentDateTime
                                )
                                documentRef
                                    .set(initData)
                                    .addOnSuccessListener { }
                                    .addOnFailureListener { e -> Log.w("myapp", "Error creating document", e) }
                            }
                        } else {
                            Log.w("myapp", "Error reading document", task.exception)
                        }
                    }
                }
                // delay suspends and is cancellable, so uploadJob.cancel in onDestroy ends the
                // loop here.
                delay(INTERVAL)
                Log.d("FIRESTORE", "WHILE")
            }
        }
    }

    /**
     * The app name becomes the title and the title argument becomes the content text. With the
     * default null pendingIntent, tapping the notification opens nothing.
     */
    private fun generateNotification(
        title: String,
        text: String,
        pendingIntent: PendingIntent? = null,
    ) =
        NotificationCompat.Builder(ctx, LOCATION_CHANNEL_ID).run {
            setSmallIcon(R.mipmap.ic_launcher)
            setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_launcher_foreground))
            setContentTitle(getString(R.string.app_name))
            setDefaults(Notification.DEFAULT_ALL)
            setContentText(title)
            setStyle(NotificationCompat.BigTextStyle().bigText(text))
            setContentIntent(pendingIntent)
            setAutoCancel(false)
            // Together with the single notification ID, this means sound and vibration from
            // DEFAULT_ALL play only the first time the notification is shown.
            setOnlyAlertOnce(true)
            priority = NotificationCompat.PRIORITY_DEFAULT
            setCategory(NotificationCompat.CATEGORY_SERVICE)
            build()
        }

    /**
     * Reads only the first row of the user table.
     */
    private fun retrieveUserInfo() {
        val cursor = handlerDatabase.getAllData("user")
        if (cursor != null) {
            if(cursor.moveToFirst()){
                // Only a row marked YES supplies the user ID used as the Firestore document key.
                // Otherwise the login screen opens as a fresh task and the service stops.
                if (cursor.getString(cursor.getColumnIndex("IS_LOGIN")) == "YES") {
                    userID = cursor.getString(cursor.getColumnIndex("USERID"))
                    sessionToken = cursor.getString(cursor.getColumnIndex("SESSION"))
                } else {
                    Toast.makeText(this, "You are logged out.", Toast.LENGTH_SHORT).show()
                    val intent = Intent(this, ActivityLogin::class.java).apply {
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                        // context, and CLEAR_TASK removes the app's existing activities.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(intent)
                    stopSelf()
                }
            }
        }
        cursor.close()
    }

    companion object {
        private const val LOCATION_CHANNEL_ID = "location_notification_channel"
        private const val LOCATION_NOTIFICATION_ID = 8866

        private const val INTERVAL = 60000L
        private const val FASTEST = INTERVAL / 2

        /**
         * Lives in the companion, so other code can check whether the service is running without
         * binding to it.
         */
        var IS_ACTIVE = false
    }
}

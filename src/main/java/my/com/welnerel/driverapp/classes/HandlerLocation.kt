/*
 * Checks whether device location settings meet a high-accuracy request and whether the app is
 * exempt from battery optimization, asking the user through caller-supplied activity launchers
 * when not. One shared instance comes from getInstance, and the two companion flags hold the last
 * known outcome so other code can read it without checking again. The settings check is
 * asynchronous: its result reaches the optional callback from the task listeners, or, when a
 * resolution dialog is shown, reaches the launcher's own result handler instead.
 */
package my.com.welnerel.driverapp.classes

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

class HandlerLocation private constructor() {

    companion object{
        /**
         * Set true on a successful settings check and false on any failure that cannot be
         * resolved; left unchanged while a resolution dialog is pending.
         */
        var locationSettingsEnabled = false
        /**
         * Only ever set to true here, when the exemption is already held; a request sent through
         * the launcher does not update it.
         */
        var batteryOptimizerEnabled = false
        private var singleInstance: HandlerLocation? = null

        /**
         * The lock on the companion stops two threads from each creating an instance on first use.
         */
        @Synchronized
        fun getInstance(): HandlerLocation{
            if(singleInstance == null)
                singleInstance =  HandlerLocation()
            return singleInstance!!
        }
    }

    fun checkLocationSettings(ctx: Context,
                              activityLauncher: ActivityResultLauncher<IntentSenderRequest>,
                              callback: ((Boolean) -> Unit)? = null) {
        // Used only to describe the needed settings; checking them starts no location updates.
        val locationRequest = LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 0)
            .setMinUpdateIntervalMillis(0)
            .build()

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val client = LocationServices.getSettingsClient(ctx)
        val task = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener { response ->
            val states = response.locationSettingsStates
            Log.d("LocationSettings", "Success: ${states!!.isLocationUsable}")
            locationSettingsEnabled = true
            callback?.invoke(true)
        }

        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                try {
                    // When the settings dialog can be shown, neither the flag nor the callback is
                    // touched here; the user's answer comes back through the launcher's registered
                    // result callback.
                    activityLauncher.launch(IntentSenderRequest.Builder(exception.resolution).build())
                } catch (sendEx: IntentSender.SendIntentException) {
                    Log.d("LocationSettings", "ERROR 2: ${sendEx.message}")
                    sendEx.printStackTrace()
                    locationSettingsEnabled = false
                    callback?.invoke(false)
                }
            } else {
                Log.d("LocationSettings", "ERROR 1: ${exception.message}")
                exception.printStackTrace()
                locationSettingsEnabled = false
                callback?.invoke(false)
            }
        }
    }

    fun ignoreBatteryOptimization(ctx: Context, activityLauncher: ActivityResultLauncher<Intent>) {
        val intent = Intent()
        val packageName = ctx.packageName
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)){
            batteryOptimizerEnabled = true
        } else {
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:$packageName")
            activityLauncher.launch(intent)
        }
    }
}

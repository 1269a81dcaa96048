/*
 * Builds the runtime permission list this app needs on the running Android version, requests the
 * missing ones from the user, and reports whether all are held. getAllNeededPermission drives that
 * flow by passing one list first to grantPermissions and then to checkPermissions. The install and
 * file-access members each come as a pair: a check that answers at once, and a request that opens
 * a system settings screen through an activity launcher, whose result arrives in the caller's
 * handler.
 */
package my.com.welnerel.driverapp.classes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher

class HandlerPermission(var ctx: Context, var activity: Activity) {

    companion object{
        var isPermissionEnabled = false
        /**
         * Passed with each requestPermissions call so the activity's permission result can be
         * matched to this request.
         */
        const val REQUEST_CODE = 5566
    }

    fun getAllNeededPermission(): Boolean{
        var listPermissionNeeded = ArrayList<String>()
        listPermissionNeeded.add(android.Manifest.permission.INTERNET)
        listPermissionNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        listPermissionNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)

        listPermissionNeeded.add(android.Manifest.permission.WAKE_LOCK)
        listPermissionNeeded.add(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        listPermissionNeeded.add(android.Manifest.permission.CAMERA)
        // FOREGROUND_SERVICE is added from API 28 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            listPermissionNeeded.add(android.Manifest.permission.FOREGROUND_SERVICE)
        }

        // Example: on API 30 only READ_EXTERNAL_STORAGE is added, and on API 31 and later neither
        // storage permission is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            listPermissionNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            listPermissionNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Below R both storage permissions are added as well, so the list can hold duplicates.
        // checkPermissions counts a duplicate the same as a single entry. From R on, the
        // version checks above decide, since these permissions are no longer granted there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            listPermissionNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            listPermissionNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (!listPermissionNeeded.isEmpty()){
            grantPermissions(listPermissionNeeded)
        }
        // requestPermissions returns before the user answers, so this reflects only permissions
        // already held when it ran; false here does not mean the user refused.
        return checkPermissions(listPermissionNeeded)
    }

    /**
     * Returns false if any entry is not granted, and true for an empty list.
     */
    fun checkPermissions(permissions: ArrayList<String>): Boolean{
        var allGranted = true
        for (permission in permissions) {
            if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
            }
        }
        return allGranted
    }

    fun grantPermissions(permissions: ArrayList<String>){
        var listPermissionNeeded = ArrayList<String>()
        for (permission in permissions) {
            if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // ACCESS_BACKGROUND_LOCATION is never requested here, even when it is passed in
                // and not granted.
                if (permission != android.Manifest.permission.ACCESS_BACKGROUND_LOCATION){
                    listPermissionNeeded.add(permission)
                }
            }
        }

        if (!listPermissionNeeded.isEmpty()) {
            // The request goes through ctx, not the activity field, and is silently skipped when
            // ctx is not an Activity.
            if (ctx is Activity) (ctx as Activity).requestPermissions(listPermissionNeeded.toTypedArray(), REQUEST_CODE)
        }
    }

    fun checkInstallPermission(): Boolean {
        return activity.packageManager.canRequestPackageInstalls()
    }

    /**
     * Opens the per-app settings screen where the user can allow installs from this app; the
     * outcome has to be read again with checkInstallPermission.
     */
    fun requestInstallPermission(activityLauncher: ActivityResultLauncher<Intent>){
        val intent = Intent()
            .setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${activity.packageName}"))
        activityLauncher.launch(intent)
    }

    fun checkFileAccessPermission(): Boolean {
        // All-files access exists from API 30 on; earlier versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager()
        }
        return true
    }

    /**
     * Does nothing below API 30, matching checkFileAccessPermission, which returns true there.
     */
    fun requestFileAccessPermission(activityLauncher: ActivityResultLauncher<Intent>){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = Intent()
                .setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                .setData(Uri.parse("package:${activity.packageName}"))
            activityLauncher.launch(intent)
        }
    }
}

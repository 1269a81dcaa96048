/*
 * Checks the sign-in screen against the local BackendServer and the permission chain the screen
 * runs when it opens. signIn fills the two fields and clicks the button. userRow reads one column
 * of the local user table, which tells the tests whether a session was stored. The sign-in tests
 * cover success, a wrong password and a closed port. The two permission tests clear
 * HandlerPermission.isPermissionEnabled before building the screen and then deliver the permission
 * result by hand.
 */
package my.com.welnerel.driverapp

import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

class LoginTest : AppTest() {

    /**
     * Returns without idling, so each caller waits for the server's reply itself with idleUntil.
     */
    private fun signIn(user: String, password: String): ActivityLogin {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<TextView>(R.id.userID).text = user
        login.findViewById<TextView>(R.id.userPassword).text = password
        login.findViewById<Button>(R.id.login_btn).performClick()
        return login
    }

    /**
     * Each call opens and closes its own cursor and reads only the first row.
     */
    private fun userRow(column: String) = HandlerDatabase(app).getAllData("user").use {
        it.moveToFirst()
        it.getString(it.getColumnIndex(column))
    }

    @Test
    fun signInStoresTheSessionAndOpensMain() {
        val login = signIn("driver1", "driver123")
        idleUntil("ActivityMain opened") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(ActivityMain::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals("7", userRow("USERID"))
        assertEquals("driver1", userRow("FULLNAME"))
        // BackendServer.sessions keeps the last token login.php gave each user id, so equality
        // proves the app stored the token from this very reply.
        assertEquals(BackendServer.sessions["7"], userRow("SESSION"))
        assertEquals("YES", userRow("IS_LOGIN"))
        assertEquals("Sign in successful", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        // BackendServer matches the sent password against the seed's password_md5, so any other
        // value gets its Invalid message, which the app shows unchanged.
        val login = signIn("driver1", "wrong")
        idleUntil("toast") { ShadowToast.getTextOfLatestToast() == "Invalid user ID or password." }
        assertEquals("NO", userRow("IS_LOGIN"))
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    @Test
    fun unreachableServerShowsConnectFailure() {
        // stop closes the port, so the request fails to connect instead of getting an error reply.
        BackendServer.stop()
        signIn("driver1", "driver123")
        idleUntil("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.server_connect_fail) }
        assertEquals("NO", userRow("IS_LOGIN"))
    }

    @Test
    fun permissionChainAsksForPermissionsAndExplainsADenial() {
        // Cleared before the screen is built; the permission request asserted below is expected
        // from this state.
        HandlerPermission.isPermissionEnabled = false
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        // The request code must be HandlerPermission.REQUEST_CODE, or the result delivered below
        // would not reach the permission chain.
        val request = shadowOf(login).lastRequestedPermission
        assertEquals(HandlerPermission.REQUEST_CODE, request.requestCode)
        assertTrue(android.Manifest.permission.CAMERA in request.requestedPermissions)

        // Robolectric never answers a permission request on its own, so the result is passed in
        // directly; a denial here brings up the explanation dialog.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertNotNull(dialog)
        assertEquals("Please enable all the required permissions to continue",
            dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
    }

    @Test
    fun grantedPermissionsNeedNoLegacyStorageAndLeadToAllFilesAccess() {
        HandlerPermission.isPermissionEnabled = false
        // Granting these three and denying both legacy storage permissions shows that the chain
        // completes without READ or WRITE_EXTERNAL_STORAGE; isPermissionEnabled turns true during
        // setup.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // All-files access as a new install has it: not granted.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode("android:manage_external_storage",
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        assertTrue(HandlerPermission.isPermissionEnabled)

        // With all-files access still at MODE_DEFAULT, a granted result leads to the file-access
        // explanation rather than the all-permissions one.
        login.onRequestPermissionsResult(HandlerPermission.REQUEST_CODE, arrayOf(android.Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Please enable file access permission for app update",
            dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the click posted to the main looper before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // The per-app all-files access settings page must be started for a result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(login).nextStartedActivityForResult.intent.action)
    }
}

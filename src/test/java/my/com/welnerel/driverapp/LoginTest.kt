package my.com.welnerel.driverapp

import android.content.pm.PackageManager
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

    private fun signIn(user: String, password: String): ActivityLogin {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<TextView>(R.id.userID).text = user
        login.findViewById<TextView>(R.id.userPassword).text = password
        login.findViewById<Button>(R.id.login_btn).performClick()
        return login
    }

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
        assertEquals(BackendServer.sessions["7"], userRow("SESSION"))
        assertEquals("YES", userRow("IS_LOGIN"))
        assertEquals("Sign in successful", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = signIn("driver1", "wrong")
        idleUntil("toast") { ShadowToast.getTextOfLatestToast() == "Invalid user ID or password." }
        assertEquals("NO", userRow("IS_LOGIN"))
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    @Test
    fun unreachableServerShowsConnectFailure() {
        BackendServer.stop()
        signIn("driver1", "driver123")
        idleUntil("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.server_connect_fail) }
        assertEquals("NO", userRow("IS_LOGIN"))
    }

    @Test
    fun permissionChainAsksForPermissionsAndExplainsADenial() {
        HandlerPermission.isPermissionEnabled = false
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        val request = shadowOf(login).lastRequestedPermission
        assertEquals(HandlerPermission.REQUEST_CODE, request.requestCode)
        assertTrue(android.Manifest.permission.CAMERA in request.requestedPermissions)

        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertNotNull(dialog)
        assertEquals("Please enable all the required permissions to continue",
            dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
    }
}

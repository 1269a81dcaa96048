/*
 * Opens the logout dialog from a signed-in main screen and checks its two actions. Logging out
 * clears the stored session and goes to ActivityLogin. The update button asks BackendServer for
 * the latest version; when a newer one exists, it downloads the APK and starts the installer on
 * it. openLogoutDialog returns both the activity and the dialog, because started activities are
 * read from the activity.
 */
package my.com.welnerel.driverapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import java.io.File
import my.com.welnerel.driverapp.classes.HandlerDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer

class LogoutUpdateTest : AppTest() {

    private fun openLogoutDialog(): Pair<ActivityMain, LogoutDialog> {
        logIn()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.logoutBtn).performClick()
        return main to ShadowDialog.getLatestDialog() as LogoutDialog
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        val (main, dialog) = openLogoutDialog()
        dialog.findViewById<Button>(R.id.logout_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        HandlerDatabase(app).getAllData("user").use {
            it.moveToFirst()
            assertEquals("", it.getString(it.getColumnIndex("SESSION")))
            assertEquals("NO", it.getString(it.getColumnIndex("IS_LOGIN")))
        }
        // Drains every started intent and keeps the last one, so earlier starts cannot hide the
        // login screen.
        val next = generateSequence { shadowOf(main).nextStartedActivity }.last()
        assertEquals(ActivityLogin::class.java.name, next.component?.className)
    }

    @Test
    fun upToDateAppShowsTheServersMessage() {
        // Matching latestVersion to the app's own version makes check_app_version.php report it up
        // to date; the expected text then requires app_version to be 1.0.
        BackendServer.latestVersion = app.getString(R.string.app_version)
        val (_, dialog) = openLogoutDialog()
        val update = dialog.findViewById<Button>(R.id.update_app)
        update.performClick()
        idleUntil("message on the button") { update.text.toString() == "App is up to date (v1.0)" }
        assertFalse(update.isEnabled)
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        val (main, dialog) = openLogoutDialog()
        val update = dialog.findViewById<Button>(R.id.update_app)
        update.performClick()
        // latestVersion keeps the seed's newer value here, so BackendServer serves the APK under
        // /apk/driver_app/ and the button reports the finished download.
        idleUntil("download finished") { update.text.toString() == "Download Successful" }
        idleUntil("installer started") { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

        val install = shadowOf(main).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer's data URI is read back through the content resolver and must equal the
        // seed's APK byte for byte.
        val downloaded = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File(BackendServer.seedDir, "example_driver_app_v1.1.apk").readBytes(), downloaded)
    }
}

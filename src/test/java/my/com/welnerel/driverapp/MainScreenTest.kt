/*
 * Exercises ActivityMain: the clock-in and clock-out cards, the delivery data it loads from
 * BackendServer, and location fixes. It also covers refresh, the redirect for a logged-out row,
 * and the permission and map steps. Private fields and methods are reached by reflection, through
 * field and getDeclaredMethod, so renaming them in ActivityMain breaks these tests at run time,
 * not at compile time. Assertions on server data wait with idleUntil because the replies arrive
 * later.
 */
package my.com.welnerel.driverapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import java.lang.reflect.Proxy
import my.com.welnerel.driverapp.classes.HandlerLocation
import my.com.welnerel.driverapp.classes.HandlerPermission
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {

    private fun openMain(): ActivityMain = Robolectric.buildActivity(ActivityMain::class.java).setup().get()

    /**
     * Throws NoSuchFieldException if the name no longer exists and returns null if the field holds
     * null.
     */
    private fun field(main: ActivityMain, name: String): Any? =
        ActivityMain::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main)

    @Test
    fun beforeClockInShowsTheClockInCardDeliveriesAndStations() {
        logIn()
        val main = openMain()
        val total = main.findViewById<TextView>(R.id.total_deliveries)
        // The count comes from total_deliveries, which BackendServer sets to today's deliveries
        // not yet offloaded; this test expects two.
        idleUntil("deliveries shown") { total.text.toString() == "You have 2 location(s) to deliver" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clock_in_card).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.clock_out_card).visibility)

        // The array fills after the reply arrives, so its length is polled; its rows carry doc_no
        // and latitude as strings.
        idleUntil("stations parsed") { (field(main, "gasStationJsonArray") as JSONArray).length() == 2 }
        val stations = field(main, "gasStationJsonArray") as JSONArray
        assertEquals("DO1001", stations.getJSONObject(0).getString("doc_no"))
        assertEquals("1.5535", stations.getJSONObject(0).getString("latitude"))

        val fix = Location("fused").apply { latitude = 1.55; longitude = 110.35 }
        (field(main, "locationCallback") as LocationCallback).onLocationResult(LocationResult.create(listOf(fix)))
        assertEquals(fix, field(main, "lastLocation"))
        assertEquals(true, field(main, "isLocationUpdateReceived"))
    }

    @Test
    fun afterClockOutShowsTheClockOutCardWithItsTime() {
        val token = logIn()
        // User 7 with the token from logIn passes the session check; an empty document_json is
        // enough, since clock only refuses when neither check_list_array nor document_json is
        // present.
        val body = JSONObject().put("user_id", "7").put("session_token", token).put("document_json", JSONArray())
        post("clock_in.php", body)
        // clock_out.php refuses unless a clock-in exists for today, so these two posts must stay
        // in this order.
        post("clock_out.php", body)
        val main = openMain()
        val description = main.findViewById<TextView>(R.id.clock_out_description)
        idleUntil("clock-out time shown") { description.text.startsWith("At ") }
        // BackendServer records the time as HH:mm, and the screen shows it after At, for example
        // At 14:05.
        assertTrue(description.text.matches(Regex("At \\d\\d:\\d\\d")))
        assertEquals(View.GONE, main.findViewById<View>(R.id.clock_in_card).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clock_out_card).visibility)
    }

    @Test
    fun locationSettingsStepOfThePermissionChainRunsOnOpen() {
        logIn()
        // With location settings reported off, the settings step runs on open but must not finish
        // the activity.
        HandlerLocation.locationSettingsEnabled = false
        val main = openMain()
        assertTrue(!main.isFinishing)
    }

    @Test
    fun refreshRestartsTheScreen() {
        logIn()
        val main = openMain()
        main.findViewById<View>(R.id.refreshBtn).performClick()
        // Refresh finishes this instance and starts a fresh ActivityMain.
        assertTrue(main.isFinishing)
        assertEquals(ActivityMain::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun loggedOutRowSendsTheUserToLogin() {
        // No logIn here, so the screen sees a logged-out row.
        val main = openMain()
        assertTrue(ShadowToast.showedToast("You are logged out."))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ActivityLogin::class.java.name, next.component?.className)
        // The flag is masked out so that other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertTrue(main.isFinishing)
        // The delivery list is still asked for without a session: its failure toast must not crash.
        idleUntil("server's message") { ShadowToast.showedToast("Your session has expired. Please sign in again.") }
    }

    @Test
    fun deniedPermissionsSendTheDriverToTheAppSettings() {
        logIn()
        HandlerPermission.isPermissionEnabled = false
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val main = openMain()
        // A denied result keeps isPermissionEnabled false and shows a dialog whose positive button
        // opens the app's own details page in Settings.
        main.onRequestPermissionsResult(HandlerPermission.REQUEST_CODE, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(HandlerPermission.isPermissionEnabled)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Please enable all the required permissions to continue",
            dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun fineLocationGrantedToTheMapsRequestShowsTheDriversLocation() {
        logIn()
        // Fine location is denied first, so setUpMap must request it instead of enabling the
        // location layer straight away.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = openMain()
        val enabled = ArrayList<Any?>()
        // A dynamic proxy implements the map delegate so a GoogleMap can be built in a JVM test;
        // it records each setMyLocationEnabled argument and returns null from every call.
        val delegate = Proxy.newProxyInstance(IGoogleMapDelegate::class.java.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, method, args ->
            if (method.name == "setMyLocationEnabled") enabled.add(args[0])
            null
        } as IGoogleMapDelegate
        ActivityMain::class.java.getDeclaredField("mMap").apply { isAccessible = true }.set(main, GoogleMap(delegate))
        ActivityMain::class.java.getDeclaredMethod("setUpMap").apply { isAccessible = true }.invoke(main)
        val request = shadowOf(main).lastRequestedPermission
        // Nothing may be enabled while the permission is still missing.
        assertTrue(enabled.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted both in the shadow and in the result, so the handler enables
        // the location layer exactly once.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf<Any?>(true), enabled)
    }
}

/*
 * Drives LocationService under Robolectric. The first test starts the service the way the main
 * screen does and feeds a fix straight into its private location callback. It then waits for the
 * coordinates to reach the user_location Firestore document of user 7. The second test builds the
 * service with no driver logged in and checks that it stops itself.
 */
package my.com.welnerel.driverapp

import android.app.Notification
import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LocationTrackingTest : AppTest() {

    @Test
    fun serviceStartedByClockInUploadsTheFirstFix() {
        logIn()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.startLocationService()
        // nextStartedService pops the Intent that startLocationService handed to the system, so
        // the service below is built from that same Intent.
        val started = shadowOf(app).nextStartedService

        val controller = Robolectric.buildService(LocationService::class.java, started).create()
        val service = controller.get()
        assertTrue(LocationService.IS_ACTIVE)
        // The callback is private, so it is read by reflection; calling it directly feeds a fix
        // without any location provider.
        val callback = LocationService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(service) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 1.5535; longitude = 110.3593 })))
        controller.startCommand(0, 1)
        assertEquals("Location is monitored",
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))

        val document = Firebase.firestore.collection("user_location").document("7")
        // The upload finishes later, so the test polls until lat reads as the string 1.5535; the
        // document holds coordinates as strings, not doubles.
        idleUntil("location uploaded") { document.get().result.getData()?.get("lat") == "1.5535" }
        val data = document.get().result.getData()!!
        assertEquals("110.3593", data["lng"])
        // Only the shape yyyy-MM-dd HH:mm:ss is checked, since the value follows the clock.
        assertTrue((data["last_updated_datetime"] as String).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))

        controller.destroy()
        assertTrue(!LocationService.IS_ACTIVE)
    }

    @Test
    fun serviceStartedForALoggedOutDriverStopsItself() {
        val controller = Robolectric.buildService(LocationService::class.java).create()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }
}

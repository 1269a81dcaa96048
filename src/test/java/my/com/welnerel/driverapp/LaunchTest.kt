package my.com.welnerel.driverapp

import android.os.Looper
import java.time.Duration
import my.com.welnerel.driverapp.classes.HandlerDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

class LaunchTest : AppTest() {

    private fun launch(): ActivitySplash {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return splash
    }

    @Test
    fun loggedOutLaunchOpensLoginAndNothingElse() {
        val splash = launch()
        assertEquals(ActivityLogin::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        val settled = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < settled) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        assertFalse(ShadowToast.showedToast("Session Timed Out"))
    }

    @Test
    fun loggedInLaunchStoresServerVehiclesAndOpensMain() {
        logIn()
        val splash = launch()
        idleUntil("ActivityMain opened") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(ActivityMain::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        val vehicles = HandlerDatabase(app).getAllData("vehicle").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndex("VEHICLE_NO")) else null }.toList()
        }
        assertEquals(listOf("QAA 1234", "QAB 5678"), vehicles)
        idleUntil("app version recorded") { BackendServer.appVersions["7"] == app.getString(R.string.app_version) }
    }

    @Test
    fun sessionTheServerNoLongerKnowsGoesBackToLogin() {
        logIn()
        BackendServer.sessions.clear()
        val splash = launch()
        idleUntil("login opened") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(ActivityLogin::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertEquals("Session Timed Out", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreachableServerShowsConnectFailure() {
        logIn()
        BackendServer.stop()
        launch()
        idleUntil("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.server_connect_fail) }
    }
}

package my.com.welnerel.driverapp

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {

    @Test
    fun loggedOutLaunchOpensLogin() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ActivityLogin::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}

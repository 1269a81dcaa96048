/*
 * Each round idles the main looper in 100 ms steps, up to 100 times, and takes the last activity
 * the current screen started. The walk ends when a round starts nothing or when the intent has no
 * component.
 */
package my.com.welnerel.driverapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer

/**
 * The README's start command: starts the backend stand-in, launches the manifest's launcher
 * activity under Robolectric, follows the screens it opens and prints the one it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The port is taken from url_main, so BackendServer listens where the app sends its
        // requests.
        BackendServer.start(URL(app.getString(R.string.url_main)).port)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(
            Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup().get()
        while (true) {
            var next: Intent? = null
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // Only the last of several started intents is kept, so a screen that opens two
                // activities is followed to the later one.
                generateSequence { shadowOf(activity).nextStartedActivity }.lastOrNull()?.let { next = it }
                if (next != null) break
                // The real-time sleep gives background threads, such as HTTP calls, time to post
                // their results to the looper.
                Thread.sleep(20)
            }
            if (next?.component == null) break
            activity = Robolectric.buildActivity(
                Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        println("Screen reached: " + activity.javaClass.simpleName)
    }
}

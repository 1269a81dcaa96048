package my.com.welnerel.driverapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerLocation
import my.com.welnerel.driverapp.classes.HandlerPermission
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import stubs.backend.BackendServer

/**
 * Runs every test against the backend stand-in at url_main, on a device that has granted the
 * app's permissions and (unless a test says otherwise) answered the location and battery
 * settings, as the permission chain leaves them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun prepareDevice() {
        BackendServer.start(URL(app.getString(R.string.url_main)).port)
        BackendServer.reset()
        HandlerPermission.isPermissionEnabled = true
        HandlerLocation.locationSettingsEnabled = true
        HandlerLocation.batteryOptimizerEnabled = true
        LocationService.IS_ACTIVE = false
        // FileProvider caches each authority's root, which would still point at the last test's files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A device has shared storage, which Environment.isExternalStorageManager reads.
        ShadowEnvironment.addExternalDir("external")
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE
        )
    }

    /** Puts a logged-in user row in the local database with a session the server knows. */
    protected fun logIn(userId: String = "7"): String {
        val token = "session-of-$userId"
        BackendServer.sessions[userId] = token
        HandlerDatabase(app).updateData(ContentValues().apply {
            put("USERID", userId)
            put("SESSION", token)
            put("IS_LOGIN", "YES")
        }, "user")
        return token
    }

    protected lateinit var main: ActivityMain
    protected lateinit var mainController: ActivityController<ActivityMain>

    /** Opens ActivityMain for the logged-in user, presses a button and returns the sheet it shows. */
    protected fun <T : DialogFragment> openSheet(buttonId: Int, tag: String): T {
        mainController = Robolectric.buildActivity(ActivityMain::class.java).setup()
        main = mainController.get()
        main.findViewById<View>(buttonId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return main.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** Opens a checklist sheet (clock in or out) and waits for the server's three items. */
    protected fun <T : DialogFragment> openChecklistSheet(buttonId: Int, tag: String): Pair<T, RecyclerView> {
        logIn()
        val sheet = openSheet<T>(buttonId, tag)
        val list = sheet.dialog!!.findViewById<RecyclerView>(R.id.recycler_view_tanker)
        idleUntil("checklist listed") { rows(list).size == 3 }
        return sheet to list
    }

    /** Posts an API request to the backend as the app would, for state a test starts from. */
    protected fun post(action: String, body: JSONObject): JSONObject {
        val url = app.getString(R.string.url_main) + app.getString(R.string.url_api) +
            app.getString(R.string.url_api_version) + action
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    /** Answers the camera intent the app launched for a result, as the camera app: writes a
     *  JPEG to the uri in EXTRA_OUTPUT and returns RESULT_OK. */
    protected fun answerCamera(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use {
            ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Deletes the first photo a grid shows as the driver would (long press, YES) until it showed none. */
    protected fun deleteShownPhotos(grid: () -> List<View>) = repeat(grid().size) {
        grid()[0].findViewById<View>(R.id.image_thumbnail).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The item views a RecyclerView shows once laid out. */
    protected fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs the main looper until condition holds, while IO coroutines and the server work. */
    protected fun idleUntil(message: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting: $message", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}

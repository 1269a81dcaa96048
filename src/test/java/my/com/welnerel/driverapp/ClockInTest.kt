package my.com.welnerel.driverapp

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

class ClockInTest : AppTest() {
    private fun openSheet() = openChecklistSheet<BottomFragmentClockInv3>(R.id.clock_in_button, "Clock In")

    private fun photos(row: View) = rows(row.findViewById(R.id.recycler_view_photo_tanker))

    @Test
    fun answeredChecklistWithPhotoClocksInAndStartsTracking() {
        val (sheet, list) = openSheet()
        assertEquals(listOf("1. Tyres", "2. Lights", "3. Hose and valves"),
            rows(list).map { it.findViewById<TextView>(R.id.checklist_name).text.toString() })
        assertEquals(1, rows(rows(list)[0].findViewById(R.id.recycler_view_display_photo_tanker)).size)

        rows(list)[0].findViewById<View>(R.id.take_photo_btn).performClick()
        answerCamera(main)
        assertEquals(1, photos(rows(list)[0]).size)
        rows(list).forEachIndexed { i, row ->
            row.findViewById<RadioButton>(if (i == 2) R.id.radio_button_NA else R.id.radio_button_checked).performClick()
        }
        sheet.dialog!!.findViewById<View>(R.id.submit_clock_in).performClick()
        idleUntil("clock-in sent") { ShadowToast.showedToast("Clock in successful") }

        val items = BackendServer.clockIns.single().getJSONArray("check_list_array")
        assertEquals(3, items.length())
        assertEquals(1, items.getJSONObject(0).getJSONArray("photo_array").length())
        assertEquals(true, items.getJSONObject(2).getBoolean("is_NA"))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(ActivityMain::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun unansweredItemIsNamedAndNothingIsSent() {
        val (sheet, list) = openSheet()
        rows(list)[0].findViewById<RadioButton>(R.id.radio_button_checked).performClick()
        sheet.dialog!!.findViewById<View>(R.id.submit_clock_in).performClick()
        assertEquals("Please make sure all checklist is check.(Item 2)", ShadowToast.getTextOfLatestToast())
        assertTrue(BackendServer.clockIns.isEmpty())
    }

    @Test
    fun refusalShowsTheServersMessage() {
        val (sheet, list) = openSheet()
        post("clock_in.php", JSONObject().put("user_id", "7").put("session_token", "session-of-7")
            .put("document_json", JSONArray()))
        rows(list).forEach { it.findViewById<RadioButton>(R.id.radio_button_checked).performClick() }
        sheet.dialog!!.findViewById<View>(R.id.submit_clock_in).performClick()
        idleUntil("server's message") { ShadowToast.showedToast("You have already clocked in today.") }
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun longPressAndYesDeletesPhotosOneAfterAnother() {
        val (_, list) = openSheet()
        repeat(3) {
            rows(list)[1].findViewById<View>(R.id.take_photo_btn).performClick()
            answerCamera(main)
        }
        deleteShownPhotos { photos(rows(list)[1]) }
        assertEquals(0, photos(rows(list)[1]).size)
    }

    @Test
    fun naAnswerSurvivesTheRebindAfterAPhoto() {
        val (_, list) = openSheet()
        rows(list)[0].findViewById<RadioButton>(R.id.radio_button_NA).performClick()
        rows(list)[0].findViewById<View>(R.id.take_photo_btn).performClick()
        answerCamera(main)
        assertTrue(rows(list)[0].findViewById<RadioButton>(R.id.radio_button_NA).isChecked)
    }

    @Test
    fun tappedReferenceImageOpensThePhotoViewer() {
        val (_, list) = openSheet()
        rows(rows(list)[0].findViewById(R.id.recycler_view_display_photo_tanker)).single().performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ActivityPhoto::class.java.name, intent.component?.className)

        val photo = Robolectric.buildActivity(ActivityPhoto::class.java, intent).setup().get()
        val shown = photo.findViewById<ImageView>(R.id.image_view).drawable as android.graphics.drawable.BitmapDrawable
        assertEquals(64, shown.bitmap.width)
        assertTrue(photo.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
    }
}

package my.com.welnerel.driverapp

import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

class ClockOutTest : AppTest() {
    private fun openSheet() = openChecklistSheet<BottomFragmentClockOut>(R.id.clock_out_button, "Clock Out")

    private fun answerAll(list: RecyclerView) =
        rows(list).forEach { it.findViewById<RadioButton>(R.id.radio_button_checked).performClick() }

    @Test
    fun answeredChecklistWithPhotoClocksOutAndStopsTracking() {
        post("clock_in.php", JSONObject().put("user_id", "7").put("session_token", logIn()).put("document_json", JSONArray()))
        LocationService.IS_ACTIVE = true
        val (sheet, list) = openSheet()
        rows(list)[0].findViewById<View>(R.id.take_photo_btn).performClick()
        answerCamera(main)
        // N/A first, then Checked: the item goes out as checked, not N/A.
        rows(list)[0].findViewById<RadioButton>(R.id.radio_button_NA).performClick()
        answerAll(list)
        sheet.dialog!!.findViewById<View>(R.id.submit_clock_out).performClick()
        idleUntil("clock-out sent") { ShadowToast.showedToast("Clock out successful") }

        val first = BackendServer.clockOuts.single().getJSONArray("check_list_array").getJSONObject(0)
        assertEquals(1, first.getJSONArray("photo_array").length())
        assertEquals(false, first.getBoolean("is_NA"))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun clockingOutWithoutClockInShowsTheServersMessage() {
        val (sheet, list) = openSheet()
        answerAll(list)
        sheet.dialog!!.findViewById<View>(R.id.submit_clock_out).performClick()
        idleUntil("server's message") { ShadowToast.showedToast("You have not clocked in today.") }
        assertTrue(BackendServer.clockOuts.isEmpty())
    }

    @Test
    fun longPressAndYesDeletesPhotosOneAfterAnother() {
        val (_, list) = openSheet()
        repeat(3) {
            rows(list)[0].findViewById<View>(R.id.take_photo_btn).performClick()
            answerCamera(main)
        }
        deleteShownPhotos { rows(rows(list)[0].findViewById(R.id.recycler_view_photo_tanker)) }
        assertEquals(0, rows(rows(list)[0].findViewById(R.id.recycler_view_photo_tanker)).size)
    }

    @Test
    fun sheetIsRebuiltWhenTheScreenIsRecreated() {
        openSheet()
        mainController.recreate()
        val sheet = mainController.get().supportFragmentManager.findFragmentByTag("Clock Out") as BottomFragmentClockOut
        idleUntil("checklist listed again") { rows(sheet.dialog!!.findViewById(R.id.recycler_view_tanker)).size == 3 }
    }
}

/*
 * Opens sheets on a signed-in ActivityMain and checks what each one loads or submits. show builds
 * the main screen and stores its controller and activity in the shared mainController and main
 * fields. It then shows the sheet under the tag sheet and returns the dialog's decor view for
 * lookups. answerCamera is given that same main, so show must run before any photo is taken. Web
 * sheets are checked by the last URL their WebView loaded, and clock-in sheets by what
 * BackendServer recorded.
 */
package my.com.welnerel.driverapp

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

/** The complaint sheet and the sheets the app holds but opens from no button. */
class SheetsTest : AppTest() {
    private fun show(sheet: DialogFragment): View {
        logIn()
        mainController = Robolectric.buildActivity(ActivityMain::class.java).setup()
        main = mainController.get()
        sheet.show(main.supportFragmentManager, "sheet")
        // The fragment transaction completes only when the looper runs, and until the sheet's
        // dialog is created, dialog is null.
        shadowOf(Looper.getMainLooper()).idle()
        return sheet.dialog!!.window!!.decorView
    }

    /**
     * Reads the URL from Robolectric's WebView shadow.
     */
    private fun loadedUrl(sheet: View) = shadowOf(sheet.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun complaintButtonOpensTheFormForTheDriver() {
        logIn()
        val sheet = openSheet<BottomFragmentWebComplaint>(R.id.complaintBtn, "Confirm Offload")
        // The driver's id 7 travels as the driver_id query parameter, which complaint_form.php
        // reads from the query or the body.
        assertEquals(app.getString(R.string.url_main) + "/complaint_form.php?driver_id=7",
            loadedUrl(sheet.dialog!!.window!!.decorView))
    }

    @Test
    fun webChecklistAndWebClockOutLoadTheDriversPages() {
        // The vehicle number QAA 1234 must arrive encoded as QAA%201234, and the parameters must
        // come in exactly this order.
        assertTrue(loadedUrl(show(BottomFragmentWebChecklist("1", "QAA 1234", "100", "10"))).endsWith(
            "offload_checklist.php?vehicle_id=1&vehicle_no=QAA%201234&delivery_schedule_id=100&location_id=10&driver_id=7"))
        assertTrue(loadedUrl(show(BottomFragmentWebClockOut())).endsWith("web_clock_out.php?driver_id=7"))
    }

    @Test
    fun webChecklistIsRebuiltForTheSameDeliveryWhenTheScreenIsRecreated() {
        show(BottomFragmentWebChecklist("1", "QAA 1234", "100", "10"))
        // recreate destroys and rebuilds the activity, and the fragment manager restores the
        // sheet; the URL proves all four checklist arguments survived.
        mainController.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = mainController.get().supportFragmentManager.findFragmentByTag("sheet") as DialogFragment
        assertTrue(loadedUrl(sheet.dialog!!.window!!.decorView).endsWith(
            "offload_checklist.php?vehicle_id=1&vehicle_no=QAA%201234&delivery_schedule_id=100&location_id=10&driver_id=7"))
    }

    @Test
    fun firstClockInSheetSendsThePhotosOfBothButtonsAsDocumentJson() {
        val sheet = show(BottomFragmentClockIn())
        sheet.findViewById<View>(R.id.take_photo_btn).performClick()
        answerCamera(main)
        assertEquals(1, sheet.findViewById<LinearLayout>(R.id.photo_container_1).childCount)
        sheet.findViewById<View>(R.id.take_photo_btn_2).performClick()
        answerCamera(main)
        assertEquals(1, sheet.findViewById<LinearLayout>(R.id.photo_container_2).childCount)
        // Submit is refused with a toast while any checkbox is unticked, even with both photos
        // taken.
        sheet.findViewById<View>(R.id.submit_clock_in).performClick()
        assertEquals("Please make sure all checklist is checked.", ShadowToast.getTextOfLatestToast())

        sheet.findViewById<CheckBox>(R.id.checkbox1).isChecked = true
        sheet.findViewById<CheckBox>(R.id.checkbox2).isChecked = true
        sheet.findViewById<View>(R.id.submit_clock_in).performClick()
        idleUntil("clocked in") { ShadowToast.showedToast("Clock in successful") }
        // single() requires exactly one recorded clock-in, and its document_json must hold both
        // photos.
        assertEquals(2, BackendServer.clockIns.single().getJSONArray("document_json").length())
    }

    @Test
    fun secondClockInSheetListsTheChecklistAndSendsItsPhotos() {
        val sheet = show(BottomFragmentClockInv2())
        val grids = ArrayList<GridLayout>()
        // The checklist arrives from retrieve_checklist.php later, so each poll walks the view
        // tree afresh until three grids exist.
        idleUntil("checklist built") {
            grids.clear()
            collect(sheet, grids)
            grids.size == 3
        }
        // The photo button is the first child of the row that holds the second grid.
        val takePhoto = (grids[1].parent as LinearLayout).getChildAt(0)
        takePhoto.performClick()
        answerCamera(main)
        assertEquals(1, grids[1].childCount)
        sheet.findViewById<View>(R.id.submit_clock_in).performClick()
        idleUntil("clocked in") { ShadowToast.showedToast("Clock in successful") }
        assertEquals(1, BackendServer.clockIns.single().getJSONArray("document_json").length())
    }

    /**
     * Depth-first walk that collects every GridLayout, including the root view itself.
     */
    private fun collect(view: View, grids: MutableList<GridLayout>) {
        if (view is GridLayout) grids.add(view)
        if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it), grids) }
    }
}

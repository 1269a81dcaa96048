package my.com.welnerel.driverapp

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

/** The delivery list and the delivery sheet it opens to confirm an offload. */
class DeliveryTest : AppTest() {
    private fun clockIn(userId: String = "7") =
        post("clock_in.php", JSONObject().put("user_id", userId).put("session_token", logIn(userId)).put("document_json", JSONArray()))

    /** Opens the list from ActivityMain's button once retrieve_data.php has answered. */
    private fun openList(userId: String = "7"): BottomFragmentDeliveryList {
        logIn(userId)
        mainController = Robolectric.buildActivity(ActivityMain::class.java).setup()
        main = mainController.get()
        idleUntil("status loaded") { main.findViewById<TextView>(R.id.total_deliveries).text.isNotEmpty() }
        main.findViewById<View>(R.id.view_delivery_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = main.supportFragmentManager.findFragmentByTag("Delivery List") as BottomFragmentDeliveryList
        idleUntil("list loaded") { sheet.dialog!!.findViewById<View>(R.id.loading).visibility == View.GONE }
        return sheet
    }

    private fun list(sheet: androidx.fragment.app.DialogFragment, id: Int) = rows(sheet.dialog!!.findViewById<RecyclerView>(id))

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** Taps today's first delivery and waits for view_delivery_schedule.php to fill the sheet. */
    private fun openOffloadSheet(): BottomFragmentConfirmOffload {
        clockIn()
        list(openList(), R.id.recycler_view)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = main.supportFragmentManager.findFragmentByTag("View Delivery") as BottomFragmentConfirmOffload
        idleUntil("schedule loaded") { text(sheet.dialog!!.window!!.decorView, R.id.doc_no) == "DO1001" }
        return sheet
    }

    private fun standAt(sheet: BottomFragmentConfirmOffload, position: LatLng) =
        BottomFragmentConfirmOffload::class.java.getDeclaredField("currentLatLng").apply { isAccessible = true }.set(sheet, position)

    private fun takeProofPhoto(sheet: BottomFragmentConfirmOffload) {
        standAt(sheet, LatLng(1.5540, 110.3590))
        sheet.dialog!!.findViewById<View>(R.id.take_photo_btn_2).performClick()
        answerCamera(main)
    }

    private fun confirmOffloadOf(deliveryId: String) = post("confirm_offload.php", JSONObject().put("user_id", "7")
        .put("session_token", BackendServer.sessions["7"]).put("delivery_schedule_id", deliveryId).put("document_json2", JSONArray().put("x")))

    @Test
    fun listShowsTodayAndTomorrowAndARowOpensTheDeliverySheet() {
        clockIn()
        val sheet = openList()
        val today = list(sheet, R.id.recycler_view)
        assertEquals(listOf("#DO1001", "#DO1002"), today.map { text(it, R.id.doc_no) })
        assertEquals("Station Jalan Tun Abang Haji Openg", text(today[0], R.id.location_name))
        assertEquals("(Trip 1)", text(today[0], R.id.trip))
        assertEquals("QAA 1234", text(today[0], R.id.vehicle_no))
        assertEquals(2, today[0].findViewById<LinearLayout>(R.id.product_logo_layout).childCount)
        assertEquals(View.GONE, today[0].findViewById<View>(R.id.confirm_offload_check).visibility)
        val tomorrow = list(sheet, R.id.recycler_view_2)
        assertEquals(listOf("#DO1003"), tomorrow.map { text(it, R.id.doc_no) })
        assertEquals("( Trip 1 )", text(tomorrow[0], R.id.trip))

        today[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("View Delivery") is BottomFragmentConfirmOffload)
    }

    @Test
    fun rowTappedBeforeClockInOpensNothing() {
        list(openList(), R.id.recycler_view)[0].performClick()
        assertEquals("You have not clocked in.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("View Delivery"))
    }

    @Test
    fun noTripMessageWhenBothDaysAreEmpty() {
        val sheet = openList("8")
        assertEquals(View.VISIBLE, sheet.dialog!!.findViewById<View>(R.id.no_trip_title).visibility)
        assertEquals(View.GONE, sheet.dialog!!.findViewById<View>(R.id.trip_list).visibility)
    }

    @Test
    fun proofPhotoNearTheStationConfirmsTheOffload() {
        val sheet = openOffloadSheet()
        val view = sheet.dialog!!.window!!.decorView
        assertEquals("8000 Litres", text(view, R.id.total_quantity))
        assertEquals(listOf("5000 Litres", "3000 Litres"), list(sheet, R.id.recycler_view).map { text(it, R.id.amount) })

        standAt(sheet, LatLng(1.5540, 110.3590))
        view.findViewById<View>(R.id.take_photo_btn_2).performClick()
        answerCamera(main)
        assertEquals(1, list(sheet, R.id.recycler_view_tanker_2).size)
        view.findViewById<TextView>(R.id.confirm_remark_input).text = "Tank 2 half full"
        view.findViewById<View>(R.id.submit_clock_in).performClick()
        idleUntil("confirmed") { main.isFinishing }

        assertEquals("Confirmed Offload Successfully",
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.textView).text.toString())
        val offload = BackendServer.offloads.single()
        assertEquals("Tank 2 half full", offload.getString("remark"))
        assertEquals("1.554,110.359", offload.getString("after_offload_location"))
        assertEquals(1, offload.getJSONArray("document_json2").length())

        val ticked = list(openList(), R.id.recycler_view)[0]
        assertEquals(View.VISIBLE, ticked.findViewById<ImageView>(R.id.confirm_offload_check).visibility)
    }

    @Test
    fun photoIsRefusedBeyond500MetresFromTheStation() {
        val sheet = openOffloadSheet()
        standAt(sheet, LatLng(1.5600, 110.3593))
        sheet.dialog!!.findViewById<View>(R.id.take_photo_btn_2).performClick()
        assertEquals("You are too far from station. Photo Taking is not allowed.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun confirmingWithoutPhotoSendsNothing() {
        val sheet = openOffloadSheet()
        sheet.dialog!!.findViewById<View>(R.id.submit_clock_in).performClick()
        assertEquals("Please make sure proof of offloading is taken.", ShadowToast.getTextOfLatestToast())
        assertTrue(BackendServer.offloads.isEmpty())
    }

    @Test
    fun recycledRowHidesTheTickOfTheDeliveryItShowedBefore() {
        clockIn()
        confirmOffloadOf("100")
        val recycler = openList().dialog!!.findViewById<RecyclerView>(R.id.recycler_view)
        val ticked = rows(recycler)[0]
        assertEquals(View.VISIBLE, ticked.findViewById<View>(R.id.confirm_offload_check).visibility)
        val adapter = recycler.adapter as BottomFragmentDeliveryList.TodayDeliveryAdapter
        adapter.bindViewHolder(recycler.getChildViewHolder(ticked) as BottomFragmentDeliveryList.TodayDeliveryAdapter.DeliveryViewHolder, 1)
        assertEquals(View.GONE, ticked.findViewById<View>(R.id.confirm_offload_check).visibility)
        assertEquals(View.GONE, ticked.findViewById<View>(R.id.confirm_offload_text).visibility)
    }

    @Test
    fun listClosedBeforeAnExpiredSessionIsReportedStillOpensLogin() {
        logIn()
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idleUntil("status loaded") { main.findViewById<TextView>(R.id.total_deliveries).text.isNotEmpty() }
        BackendServer.sessions.clear()
        synchronized(BackendServer) {
            main.findViewById<View>(R.id.view_delivery_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (main.supportFragmentManager.findFragmentByTag("Delivery List") as BottomFragmentDeliveryList).dismiss()
            shadowOf(Looper.getMainLooper()).idle()
        }
        idleUntil("login opened") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ActivityLogin::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun photoWaitsForALocationFixAndTheDistanceReadsInAnyLocale() {
        val sheet = openOffloadSheet()
        val takePhoto = sheet.dialog!!.findViewById<View>(R.id.take_photo_btn_2)
        takePhoto.performClick()
        assertEquals("Your location is not known yet. Please try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)

        standAt(sheet, LatLng(1.5540, 110.3590))
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            takePhoto.performClick()
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun proofPhotosAreAddedAndDeletedOneAfterAnother() {
        val sheet = openOffloadSheet()
        repeat(3) { takeProofPhoto(sheet) }
        assertEquals(3, list(sheet, R.id.recycler_view_tanker_2).size)
        deleteShownPhotos { list(sheet, R.id.recycler_view_tanker_2) }
        assertEquals(0, list(sheet, R.id.recycler_view_tanker_2).size)
    }

    @Test
    fun refusedOffloadLetsTheDriverSubmitAgain() {
        val sheet = openOffloadSheet()
        takeProofPhoto(sheet)
        confirmOffloadOf("100")
        val confirm = sheet.dialog!!.findViewById<View>(R.id.submit_clock_in)
        confirm.performClick()
        idleUntil("server's message") { ShadowToast.showedToast("This offload is already confirmed.") }
        idleUntil("button enabled again") { confirm.isEnabled }
    }

    @Test
    fun openSheetsAreRebuiltWhenTheScreenIsRecreated() {
        openOffloadSheet()
        mainController.recreate()
        val manager = mainController.get().supportFragmentManager
        val offload = manager.findFragmentByTag("View Delivery") as BottomFragmentConfirmOffload
        idleUntil("schedule loaded again") { text(offload.dialog!!.window!!.decorView, R.id.doc_no) == "DO1001" }
        offload.dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        val deliveries = manager.findFragmentByTag("Delivery List") as BottomFragmentDeliveryList
        idleUntil("list loaded again") { list(deliveries, R.id.recycler_view).size == 2 }
        list(deliveries, R.id.recycler_view)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowToast.showedToast("You have not clocked in."))
        assertTrue(manager.findFragmentByTag("View Delivery") is BottomFragmentConfirmOffload)
    }
}

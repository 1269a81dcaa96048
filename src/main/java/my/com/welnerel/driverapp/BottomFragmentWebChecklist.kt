/*
 * Shows a fixed, fully expanded bottom sheet whose WebView loads an offload checklist page,
 * passing the vehicle, schedule, location and logged-in driver IDs as query parameters.
 * onCreateDialog does all the setup in order: it restores the query values from saved state,
 * creates the handlers, reads the driver from the local user table, then builds the URL.
 * onSaveInstanceState writes the same four keys that onCreateDialog reads back. onStart expands
 * the sheet again each time it becomes visible.
 */
package my.com.welnerel.driverapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerFiles
import my.com.welnerel.driverapp.classes.HandlerPhoto

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; a recreated
 * fragment starts with empty strings until onCreateDialog reads the saved state.
 */
class BottomFragmentWebChecklist(private var vehicleID : String = "", private var vehicleNo : String = "", private var delivery_schedule_id : String = "", private var locationID : String = "") : BottomSheetDialogFragment() {

    lateinit var handlerApi: HandlerApi
    lateinit var handlerDatabase: HandlerDatabase
    lateinit var handlerPhoto: HandlerPhoto
    lateinit var handlerFiles: HandlerFiles
    internal lateinit var context : Context
    internal lateinit var activity: Activity
    lateinit var fm : FragmentManager

    /**
     * Filled only by retrieveUserInfo, and only when the first user row is marked logged in;
     * otherwise both stay empty.
     */
    private var userID = ""
    private var sessionToken = ""
    private lateinit var webCheckListBottomSheet : BottomSheetDialog
    private lateinit var bottomSheetBehavior : BottomSheetBehavior<FrameLayout>
    private lateinit var closeButton : ImageView
    private lateinit var webView : WebView

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        webCheckListBottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // A sheet the system recreates gets its query values back from the saved state.
        savedInstanceState?.let {
            vehicleID = it.getString("vehicle_id", "")
            vehicleNo = it.getString("vehicle_no", "")
            delivery_schedule_id = it.getString("delivery_schedule_id", "")
            locationID = it.getString("location_id", "")
        }
        activity = requireActivity()
        context = requireContext()
        val view: View = requireActivity().layoutInflater.inflate(R.layout.web_checklist_bottom_sheet, null)
        webCheckListBottomSheet.setContentView(view)

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerPhoto = HandlerPhoto(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        // Must run before the URL is built on the following lines, because driver_id takes its
        // value from userID.
        retrieveUserInfo()

        webView = view.findViewById(R.id.webView)
        webView.webViewClient = WebViewClient()
        // Each value goes through Uri.encode so a space or '&' cannot break the query; a vehicle
        // number of "AB 12" is sent as "AB%2012".
        webView.loadUrl("https://driver-portal.example/fleet/offload_checklist.php?vehicle_id=${Uri.encode(vehicleID)}&vehicle_no=${Uri.encode(vehicleNo)}&delivery_schedule_id=${Uri.encode(delivery_schedule_id)}&location_id=${Uri.encode(locationID)}&driver_id=${Uri.encode(userID)}")
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)

        fm = (activity as FragmentActivity).supportFragmentManager

        bottomSheetBehavior = webCheckListBottomSheet.behavior
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.isDraggable = false
        // The cap is the screen height plus 40 pixels, so a 2000-pixel-tall display gives a
        // maxHeight of 2040.
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        closeButton = view.findViewById(R.id.close)
        closeButton.setOnClickListener {
            // Hides the sheet through its behavior rather than by calling dismiss on the fragment.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        return webCheckListBottomSheet
    }

    override fun onStart() {
        super.onStart()
        // Sets the expanded state again each time the fragment starts, not only once in
        // onCreateDialog.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("vehicle_id", vehicleID)
        outState.putString("vehicle_no", vehicleNo)
        outState.putString("delivery_schedule_id", delivery_schedule_id)
        outState.putString("location_id", locationID)
    }

    /**
     * Reads only the first row of the user table; a logged-in row supplies the driver ID and
     * session token, and an empty table leaves both empty.
     */
    private fun retrieveUserInfo() {
        //Get User Info
        val cursor: Cursor? = handlerDatabase.getAllData("user")
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getString(cursor.getColumnIndex("IS_LOGIN")) == "YES") {
                userID = cursor.getString(cursor.getColumnIndex("USERID"))
                sessionToken = cursor.getString(cursor.getColumnIndex("SESSION"))
            } else {
                Toast.makeText(context, "You are logged out.", Toast.LENGTH_SHORT).show()
                val intent = Intent(activity, ActivityLogin::class.java)
                // Starting the login screen in a cleared task removes this activity's task, so
                // Back cannot return to the checklist.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                activity.finish()
            }
        }
        cursor!!.close()
    }



}

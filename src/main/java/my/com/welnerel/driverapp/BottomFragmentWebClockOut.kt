/*
 * Shows a driver's web clock-out page inside a WebView hosted in a full-height bottom sheet.
 * onCreateDialog creates the helper objects, reads the logged-in driver from the local user table,
 * then loads the page with that driver id as a query parameter. The sheet is kept expanded and
 * cannot be dragged, so the close button is the in-sheet way to hide it. When the dialog is
 * dismissed, onDismiss brings ActivityMain back to the front without an animation.
 */
package my.com.welnerel.driverapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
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

class BottomFragmentWebClockOut : BottomSheetDialogFragment() {

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    private lateinit var webCheckOutBottomSheet: BottomSheetDialog

    private lateinit var closeButton: ImageView
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerDatabase: HandlerDatabase
    private lateinit var webView: WebView
    lateinit var fm: FragmentManager
    private var userID = ""
    private var sessionToken = ""
    lateinit var handlerApi: HandlerApi
    lateinit var handlerPhoto: HandlerPhoto



    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog in its
        // onCreateDialog.
        webCheckOutBottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        activity = requireActivity()
        context = requireContext()
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerPhoto = HandlerPhoto(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        // Must run before the URL is built below. If the user is not logged in, userID stays
        // empty, the login screen is started, and this dialog is still built.
        retrieveUserInfo()


        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.web_checkout_bottom_sheet, null)
        webCheckOutBottomSheet.setContentView(view)

        webView = view.findViewById(R.id.webView)
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to an external browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl("https://clock.example/web_clock_out.php?driver_id=$userID")
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)

        fm = (activity as FragmentActivity).supportFragmentManager

        // Expand bottom sheet.
        bottomSheetBehavior = webCheckOutBottomSheet.behavior
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Without dragging, swiping down cannot collapse or hide the sheet.
        bottomSheetBehavior.isDraggable = false
        // Capping at screen height plus 40 pixels means the cap never shrinks a sheet that fills
        // the screen.
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        // Retrieve close button.
        closeButton = view.findViewById(R.id.close)
        closeButton.setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        return webCheckOutBottomSheet
    }

    override fun onStart() {
        super.onStart()
        // Re-expands on every start, so the sheet opens fully each time it becomes visible.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun retrieveUserInfo() {
        // Only the first row of the user table is read, and IS_LOGIN must equal "YES" exactly for
        // the driver id and session to be kept.
        val cursor = handlerDatabase.getAllData("user")
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val isLogin = cursor.getString(cursor.getColumnIndex("IS_LOGIN"))

                if (isLogin == "YES") {
                    userID = cursor.getString(cursor.getColumnIndex("USERID"))
                    sessionToken = cursor.getString(cursor.getColumnIndex("SESSION"))

                } else {
                    Toast.makeText(context, "You are logged out.", Toast.LENGTH_SHORT).show()
                    val intent = Intent(activity, ActivityLogin::class.java)
                    // CLEAR_TASK with NEW_TASK empties the current task, so the login screen
                    // becomes its only activity.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    activity.finish()
                }
            }
        }
        cursor.close()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val intent = Intent(activity, ActivityMain::class.java)
        // CLEAR_TOP reuses an ActivityMain already in the task and finishes the activities above
        // it, instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
        // Passing 0 for both animations turns off the transition, and the suppression covers the
        // method's deprecation.
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(0,0)
    }
}

/*
 * Shows a web complaint form inside a bottom sheet dialog for the user stored in the local
 * database. onCreateDialog sets up the handlers and reads the user row through retrieveUserInfo
 * before it builds the URL, because the page address carries that user's ID. If the stored row
 * says the user is logged out, retrieveUserInfo sends them to ActivityLogin and finishes the
 * activity. The sheet is kept fully expanded and cannot be dragged, the close button hides it, and
 * onStart expands it again.
 */
package my.com.welnerel.driverapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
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

class BottomFragmentWebComplaint :
    BottomSheetDialogFragment() {
    // activity, fragment manager and context
    internal lateinit var activity: Activity
    lateinit var fm: FragmentManager
    internal lateinit var context: Context

    // handlers
    lateinit var handlerApi: HandlerApi
    lateinit var handlerDatabase: HandlerDatabase
    lateinit var handlerPhoto: HandlerPhoto
    lateinit var handlerFiles: HandlerFiles

    // elements in the bottom sheet's layout
    private lateinit var webComplaintBottomSheet: BottomSheetDialog
    /**
     * Assigned in onCreateDialog and then used by both onStart and the close button, so it must be
     * set before either runs.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout?>
    private lateinit var webView: WebView
    private lateinit var loadingFrame: FrameLayout
    private lateinit var closeButton: ImageView

    // database variables
    private var userID: String = ""
    /**
     * Both stay empty unless the first user row has IS_LOGIN equal to "YES"; only userID goes into
     * the page URL.
     */
    private var sessionToken: String = ""

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    /**
     * Silences lint warnings about turning on JavaScript and about the click listener's
     * accessibility.
     */
    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // get activity and context
        activity = requireActivity()
        context = requireContext()

        // initialize handlers
        handlerApi = HandlerApi(context, this.activity)
        handlerDatabase = HandlerDatabase(context)
        handlerPhoto = HandlerPhoto(context, this.activity)
        // The handlers must exist before retrieveUserInfo runs below, because it reads through
        // handlerDatabase.
        handlerFiles = HandlerFiles(context, this.activity)

        // retrieve user info from database
        retrieveUserInfo()

        // set layout
        webComplaintBottomSheet =
            super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val inflater = requireActivity().layoutInflater
        // The layout is inflated with no parent because the dialog becomes its owner through
        // setContentView.
        val layout: View = inflater.inflate(R.layout.web_complaint_bottom_sheet, null)
        webComplaintBottomSheet.setContentView(layout)

        loadingFrame = layout.findViewById(R.id.loading)
        loadingFrame.visibility = View.VISIBLE
        webView = layout.findViewById(R.id.webView)
        webView.webViewClient = WebViewClient()

        // hide loading frame once the page has loaded
        webView.webViewClient = object : WebViewClient() {
            // Runs each time a page finishes loading, so the loading overlay stays hidden after
            // the first page.
            override fun onPageFinished(view: WebView, url: String?) {
                loadingFrame.visibility = View.GONE
            }
        }

        // load complaint page
        webView.loadUrl(resources.getString(R.string.url_main) + "/complaint_form.php?driver_id=$userID")

        // enable JavaScript function and support zoom in WebView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)

        // set fragment manager
        fm = (activity as FragmentActivity).supportFragmentManager

        // set up the bottom sheet and bottom sheet behaviour
        bottomSheetBehavior = webComplaintBottomSheet.behavior

        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.isDraggable = false
        // Caps the sheet at the screen height in pixels plus 40. For example, a 2400 px display
        // gives a cap of 2440, so the cap never falls below the full display.
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        // set up close button click listener
        closeButton = layout.findViewById(R.id.close)
        closeButton.setOnClickListener {
            // BottomSheetDialog cancels itself when its behavior reaches the hidden state, so this
            // closes the dialog.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        return webComplaintBottomSheet
    }

    override fun onStart() {
        super.onStart()
        // Expands the sheet again each time the fragment starts. This depends on onCreateDialog
        // having assigned bottomSheetBehavior first.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    // retrieve user info from SQLite database
    private fun retrieveUserInfo() {
        // get user info
        val dbValue = handlerDatabase.getAllData("user")
        if (dbValue != null) {
            // If the user table is empty, nothing is read and userID stays empty.
            if (dbValue.moveToFirst()) {
                val islogin = dbValue.getString(dbValue.getColumnIndex("IS_LOGIN"))
                // Only the exact string "YES" counts as logged in; any other value, including
                // null, takes the logout path.
                if (islogin == "YES") {
                    // Store user info for later use
                    userID = dbValue.getString(dbValue.getColumnIndex("USERID"))
                    sessionToken = dbValue.getString(dbValue.getColumnIndex("SESSION"))
                } else {
                    Toast.makeText(context, "You are logged out.", Toast.LENGTH_SHORT).show()
                    val intent = Intent(activity, ActivityLogin::class.java)
                    // Clears the current task and starts login in a new one, so pressing back does
                    // not return here.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    activity.finish()
                }
            }
        }
        dbValue.close()
    }
}

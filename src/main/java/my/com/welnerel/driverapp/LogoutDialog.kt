/*
 * A dialog that lets a logged-in driver either log out or check for and download an app update. On
 * creation it builds the database, update and API helpers and wires both buttons, then reads the
 * stored user row; if that row is not marked as logged in, it sends the activity back to
 * ActivityLogin. The user ID and session token read there are sent with the version check, so the
 * check depends on retrieveUserInfo having run in onCreate first. The version check posts JSON on
 * the IO dispatcher of the supplied scope, and each button or toast change it makes is posted back
 * through runOnUiThread.
 */
package my.com.welnerel.driverapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerUpdate

import org.json.JSONException
import org.json.JSONObject

/**
 * The caller supplies the coroutine scope for the version request and the activity that is
 * restarted or finished on logout.
 */
class LogoutDialog(
    private val scope: CoroutineScope,
    val activity : Activity,
    context: Context
) : Dialog(context) {

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUpdate: HandlerUpdate
    lateinit var updateButton : Button

    /**
     * Both stay empty if no user row is found, in which case the version check posts empty
     * strings.
     */
    private var userID: String = ""
    private var sessionToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.custom_logout_dialog)

        handlerDatabase = HandlerDatabase(context)
        handlerUpdate = HandlerUpdate(activity)
        handlerApi = HandlerApi(context,activity)

        val btnLogout: Button = findViewById<Button>(R.id.logout_btn)
        updateButton = findViewById<Button>(R.id.update_app)

        btnLogout.setOnClickListener {
            showWarningDialog()
        }
        updateButton.setOnClickListener{
            // update app if there is new version
            checkAppVersion()
        }

        // retrieve user info
        retrieveUserInfo()
    }

    /**
     * Asks for confirmation and offers only an OK button, so the logout steps run only when OK is
     * pressed.
     */
    private fun showWarningDialog(){
        // initiate alert dialog
        val alertDialog: AlertDialog? = this.let {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Warning")
            builder.setMessage("Are you sure you want to logout?")

            builder.setPositiveButton("OK"){dialog, which ->
                dismiss()
                // Logout clears the stored session and flags the user row as logged out before
                // leaving, so a later retrieveUserInfo sees IS_LOGIN other than YES and redirects.
                val cv = ContentValues().apply {
                    put("SESSION","")
                    put("IS_LOGIN","NO")
                }
                handlerDatabase.updateData(cv,"user")
                // NEW_TASK with CLEAR_TASK starts ActivityLogin in a fresh task, so back cannot
                // return to the screens behind it.
                val intent = Intent(activity, ActivityLogin::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                activity.startActivity(intent)
                activity.finish()
            }
            builder.create()
        }

        alertDialog?.show()
    }

    /**
     * Reads only the first row of the user table; the session fields are filled only when that row
     * has IS_LOGIN equal to YES.
     */
    private fun retrieveUserInfo(){
        // retrieve user data from database
        val userCursor = handlerDatabase.getAllData("user")
        // A null or empty cursor skips both branches, leaving the fields empty and triggering no
        // redirect.
        if(userCursor != null && userCursor.moveToFirst()){
            if(userCursor.getString(userCursor.getColumnIndex("IS_LOGIN")) == "YES"){
                userID = userCursor.getString(userCursor.getColumnIndex("USERID"))
                sessionToken = userCursor.getString(userCursor.getColumnIndex("SESSION"))


            }else{
                // toast user logged out
                Toast.makeText(context,"You are logged out.",Toast.LENGTH_SHORT).show()

                // move to activity login
                val intent = Intent(activity, ActivityLogin::class.java).apply {
                    // to close activitys on back stack / memory
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                activity.startActivity(intent)
                activity.finish()
            }

        }
        // Closed on every path, including when the row was read or the redirect was started.
        userCursor?.close()
    }

    /**
     * The URL is the concatenation of three string resources plus the script name, so each
     * resource must supply its own slashes.
     */
    private fun checkAppVersion(){
        // define url
        val urlstr : String = activity.resources.getString(R.string.url_main) +
                activity.resources.getString(R.string.url_api)+
                activity.resources.getString(R.string.url_api_version)+
                "check_app_version.php"

        // get current app version
        val currAppVersion : String = activity.resources.getString(R.string.app_version)

        // build json post
        val jsonPost: JSONObject = JSONObject().apply {
            put("user_id", userID)
            put("session_token", sessionToken)
            put("curr_version_no",currAppVersion)
        }

        // make request
        scope.launch(Dispatchers.IO) {
            val apiResponse = handlerApi.httpPostJson(urlstr, jsonPost)
            // Only the second element of the result is used, as the body parsed below.
            val response : String = apiResponse[1]
            try {
                // build JSON Object for json string response
                val response_json : JSONObject = JSONObject(response)
                // get Json Object from response
                val status : JSONObject = response_json.getJSONObject("response")
                // status YES: show the server's message, no download
                if(status.getString("status") == "YES") {
                    val message = status.getString("message")
                    activity.runOnUiThread{
                        updateButton.visibility = View.VISIBLE
                        updateButton.text = message
                        updateButton.setBackgroundColor(
                            activity.resources.getColor(
                                R.color.welnerel_blue
                            )
                        )
                        // Disabling the button keeps it from starting another request from this
                        // dialog.
                        updateButton.isEnabled = false
                    }
                }else{
                    // Any status other than YES leads to a download; a missing new_app_version
                    // throws and ends in the error toast.
                    val newAppVersion : String = status.getString("new_app_version")
                    // With new_app_version "2.1", the file path ends in
                    // example_driver_app_v2.1.apk under url_main.
                    val updateUrl = activity.resources.getString(R.string.url_main) +
                            "/apk/driver_app/example_driver_app_v$newAppVersion.apk"
                    Log.d("updateUrl",updateUrl)
                    // update UI
                    activity.runOnUiThread(){
                        updateButton.visibility = View.VISIBLE
                        updateButton.text = "Downloading...."
                        updateButton.setBackgroundColor(
                            activity.resources.getColor(
                                R.color.welnerel_blue
                            )
                        )
                        updateButton.isEnabled = false
                    }
                    // The progress callback changes the UI only when progress reaches 100; the
                    // button stays disabled afterwards.
                    handlerUpdate.updateApp(updateUrl){ progress ->
                        Log.d("PROGRESS",progress.toString())
                        if(progress==100){
                            activity.runOnUiThread(){
                                updateButton.text = "Download Successful"
                                updateButton.setBackgroundColor(
                                    activity.resources.getColor(
                                        R.color.welnerel_blue
                                    )
                                )
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                // Malformed JSON or missing fields from the server end here and are reported to
                // the user as a connection failure.
                Log.e("ERROR", e.toString())
                activity.runOnUiThread {
                    Toast.makeText(context, context.getString(R.string.server_connect_fail), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/*
 * Runs the driver login screen: it sets up the helper handlers and result launchers, then walks
 * the user through permission, location and battery setup before signing in. grantAllPermissions
 * is a re-entrant chain keyed on class-level flags in HandlerPermission and HandlerLocation;
 * launcher callbacks call it again after each settings screen returns. signIn posts the username
 * and hashed password as JSON from an IO coroutine, stores the returned session in the local
 * "user" table and opens ActivityMain. Once runtime permissions are answered, file-access and then
 * install-unknown-apps prompts follow, looping through permissionLauncher until both checks pass.
 */
package my.com.welnerel.driverapp

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerLocation
import my.com.welnerel.driverapp.classes.HandlerPermission
import my.com.welnerel.driverapp.classes.HandlerUtilities
import org.json.JSONException
import org.json.JSONObject

class ActivityLogin : AppCompatActivity() {
    private lateinit var usernameInput: TextInputEditText
    private var usernameLayout: TextInputLayout? = null
    private lateinit var passwordInput: TextInputEditText
    private var passwordLayout: TextInputEditText? = null
    private lateinit var loginButton: Button
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerUtilities: HandlerUtilities
    /**
     * Not private, unlike the other handlers, so code outside this activity can reach these two.
     */
    lateinit var handlerPermission: HandlerPermission
    lateinit var handlerLocation: HandlerLocation
    private lateinit var settingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var locationSettingsLauncher: ActivityResultLauncher<IntentSenderRequest>
    private lateinit var batteryOptimizerLauncher: ActivityResultLauncher<Intent>
    private lateinit var permissionLauncher: ActivityResultLauncher<Intent>
    private lateinit var startLocationLauncher: ActivityResultLauncher<IntentSenderRequest>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        handlerDatabase = HandlerDatabase(this)
        handlerApi = HandlerApi(this, this)
        handlerUtilities = HandlerUtilities(this, this)
        handlerPermission = HandlerPermission(this, this)
        // Obtained through HandlerLocation.getInstance rather than built with this activity as the
        // other handlers are.
        handlerLocation = HandlerLocation.getInstance()

        // Must run before grantAllPermissions, which passes locationSettingsLauncher and
        // batteryOptimizerLauncher on; reading those lateinit fields earlier would throw
        // UninitializedPropertyAccessException.
        initLaunchers()
        grantAllPermissions()

        usernameInput = findViewById(R.id.userID)
        passwordInput = findViewById(R.id.userPassword)
        loginButton = findViewById(R.id.login_btn)

        // Click handler for the signin button
        loginButton.setOnClickListener {
            signIn()
        }
        // Registered during onCreate, as the Activity Result API requires before the activity is
        // started. Its callback fires on return from either settings screen and checks file access
        // first, then install permission. Each prompt launches this same launcher again, so the
        // user keeps being asked until both checks pass.
        permissionLauncher =  registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

            // The update prompts only appear once getAllNeededPermission returns true.
            if (handlerPermission.getAllNeededPermission()) {
                if(!handlerPermission.checkFileAccessPermission()){
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Permissions")
                        .setMessage("Please enable file access permission for app update")
                        .setPositiveButton("OK") { _, _ ->
                            handlerPermission.requestFileAccessPermission(permissionLauncher)
                        }
                        .setCancelable(false)
                        .create().show()
                }else if(!handlerPermission.checkInstallPermission()){
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Permissions")
                        .setMessage("Please enable install unknown apps permission for app update")
                        .setPositiveButton("OK") { _, _ ->
                            handlerPermission.requestInstallPermission(permissionLauncher)
                        }
                        .setCancelable(false)
                        .create().show()
                }
            }
        }
    }

    private fun signIn() {
        // The parts are joined with no separator, so the resources themselves must supply any
        // slashes between segments.
        val urlStr = (resources.getString(R.string.url_main)
                + resources.getString(R.string.url_api)
                + resources.getString(R.string.url_api_version)
                + "login.php")
        Log.d("TEST", "URL: $urlStr")

        // Create a JSONObject
        val username = usernameInput.text.toString()
        // The password is hashed with handlerUtilities.md5 before being put in the request body;
        // the username is sent as typed.
        val password = handlerUtilities.md5(passwordInput.text.toString())
        val postData = JSONObject()
        postData.put("user", username)
        postData.put("password", password)

        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called")
            // The result is read by index: element 0 equal to "NO" means the server could not be
            // reached, and element 1 holds the response body.
            var result = handlerApi.httpPostJson(urlStr, postData)
            var message = ""
            var success = true
            // Any value other than "NO" in element 0 is treated as a connection, and the body goes
            // on to be parsed.
            if (result[0] == "NO") {
                // Cant connect to server
                success = false
                message = getString(R.string.server_connect_fail)
            }
            if (success) {
                // No error, proceed
                val contentStr = result[1]
                try {
                    // The parser expects a "status" object holding "status" and "message", plus a
                    // "profile" object with "user_id" and "session_token". A missing key or
                    // malformed body throws JSONException and is reported as a connection failure.
                    val jsonObject = JSONObject(contentStr)
                    val statusObject: JSONObject = jsonObject.getJSONObject("status")
                    val session: String = statusObject.getString("status")
                    if (session == "YES") {
                        // Login is valid
                        val profileJson: JSONObject = jsonObject.getJSONObject("profile")
                        val sessionId: String = profileJson.getString("session_token")

                        // FULLNAME is filled with the typed username, not a name from the
                        // response; IS_LOGIN "YES" marks the stored user as signed in.
                        var contentValues = ContentValues();
                        contentValues.put("USERID", profileJson.getString("user_id"))
                        contentValues.put("FULLNAME", username)
                        contentValues.put("SESSION", sessionId)
                        contentValues.put("IS_LOGIN", "YES")

                        // The row is written on the IO thread before switching to the UI thread,
                        // so it is already stored when ActivityMain starts.
                        handlerDatabase.updateData(contentValues, "user")
                        // Toasts and activity starts must run on the main thread. finish removes
                        // the login screen from the back stack.
                        this@ActivityLogin.runOnUiThread {
                            Toast.makeText(
                                this@ActivityLogin,
                                "Sign in successful",
                                Toast.LENGTH_SHORT
                            ).show()
                            val intent = Intent(this@ActivityLogin, ActivityMain::class.java)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        // Invalid login
                        success = false
                        // The server's own rejection text becomes the toast shown below.
                        message = statusObject.getString("message")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    success = false
                    message = getString(R.string.server_connect_fail)
                }
            }
            // One exit serves all three failures: server unreachable, login rejected, or
            // unparseable response.
            if (!success) {
                Log.d("Status", "Failed Login")
                this@ActivityLogin.runOnUiThread {
                    Toast.makeText(
                        this@ActivityLogin,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }else{
                this@ActivityLogin.runOnUiThread {

                }

            }

        }
    }

    /**
     * Each callback feeds back into grantAllPermissions, so the setup chain resumes after every
     * external settings screen closes.
     */
    private fun initLaunchers() {
        // Runs again after returning from the app-details screen, whatever the result code, so
        // permissions are re-checked.
        settingsLauncher = registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            grantAllPermissions()
        }

        // On RESULT_OK the flag is set, so the next grantAllPermissions skips the location step
        // and moves on to battery optimization. Otherwise a dialog that cannot be cancelled
        // restarts the chain, which asks for location again.
        locationSettingsLauncher = registerForActivityResult<IntentSenderRequest, ActivityResult>(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                HandlerLocation.locationSettingsEnabled = true
                grantAllPermissions()
            } else {
                MaterialAlertDialogBuilder(this)
                    .setTitle("Settings")
                    .setCancelable(false)
                    .setMessage("Please enable location service to continue")
                    .setPositiveButton("OK") { dialog: DialogInterface, i: Int ->
                        grantAllPermissions()
                        dialog.dismiss()
                    }
                    .show()
            }
        }

        // The result code is ignored; rerunning the chain decides whether the battery step is
        // still needed from HandlerLocation.batteryOptimizerEnabled.
        batteryOptimizerLauncher = registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            grantAllPermissions()
        }
        // Unlike locationSettingsLauncher, this launcher only records success or shows a dialog;
        // it does not resume grantAllPermissions.
        startLocationLauncher = registerForActivityResult<IntentSenderRequest, ActivityResult>(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                HandlerLocation.locationSettingsEnabled = true
            } else {
                MaterialAlertDialogBuilder(this)
                    .setTitle("Settings")
                    .setCancelable(false)
                    .setMessage("Please enable location service to continue")
                    .setPositiveButton("OK") { dialog: DialogInterface, i: Int ->
                        dialog.dismiss()
                    }
                    .show()
            }
        }
    }


    /**
     * Steps run in order: runtime permissions, location settings, battery optimization. Each step
     * is skipped once its class-level flag is true. With permissions granted, location on and
     * battery off, a call goes straight to ignoreBatteryOptimization.
     */
    private fun grantAllPermissions() {
        if (!HandlerPermission.isPermissionEnabled) {
            if (handlerPermission.getAllNeededPermission()) {
                // Setting the flag before recursing makes the recursive call take the else branch,
                // so it recurses only once.
                HandlerPermission.isPermissionEnabled = true
                grantAllPermissions()
            }
        } else {
            if (!HandlerLocation.locationSettingsEnabled) {
                // The callback's boolean decides the next step: true moves on to battery
                // optimization if it is still needed, false runs the whole chain again.
                handlerLocation.checkLocationSettings(
                    this,
                    locationSettingsLauncher
                ) { locationResult ->
                    if (locationResult) {
                        if (!HandlerLocation.batteryOptimizerEnabled) {
                            handlerLocation.ignoreBatteryOptimization(
                                this,
                                batteryOptimizerLauncher
                            )
                        }
                    } else {
                        grantAllPermissions()
                    }
                }
            } else if (!HandlerLocation.batteryOptimizerEnabled) {
                handlerLocation.ignoreBatteryOptimization(this, batteryOptimizerLauncher)
            }
        }
    }

    /**
     * Handles the answer to the runtime permission request made through HandlerPermission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single denial with the matching request code sends the user to this app's details page
        // through settingsLauncher, whose callback restarts grantAllPermissions. An empty
        // grantResults array contains no denial, so it falls through to the else branch, as does
        // any other request code.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == HandlerPermission.REQUEST_CODE) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Permissions")
                .setCancelable(false)
                .setMessage("Please enable all the required permissions to continue")
                .setPositiveButton("OK") { dialog: DialogInterface, i: Int ->
                    dialog.dismiss()
                    val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    settingsIntent.setData(Uri.fromParts("package", packageName, null))
                    settingsLauncher.launch(settingsIntent)
                }
                .show()
        } else {
            // Repeats the file-access-then-install order used by the permissionLauncher callback.
            if(!handlerPermission.checkFileAccessPermission()){
                MaterialAlertDialogBuilder(this)
                    .setTitle("Permissions")
                    .setMessage("Please enable file access permission for app update")
                    .setPositiveButton("OK") { _, _ ->
                        handlerPermission.requestFileAccessPermission(permissionLauncher)
                    }
                    .setCancelable(false)
                    .create().show()
            }else if(!handlerPermission.checkInstallPermission()){
                MaterialAlertDialogBuilder(this)
                    .setTitle("Permissions")
                    .setMessage("Please enable install unknown apps permission for app update")
                    .setPositiveButton("OK") { _, _ ->
                        handlerPermission.requestInstallPermission(permissionLauncher)
                    }
                    .setCancelable(false)
                    .create().show()
            }
        }
    }
}

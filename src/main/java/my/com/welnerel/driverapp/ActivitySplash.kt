package my.com.welnerel.driverapp

import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase
import org.json.JSONException
import org.json.JSONObject

class ActivitySplash : AppCompatActivity() {

    private lateinit var handlerDatabase : HandlerDatabase  // Local DB
    private lateinit var handlerApi : HandlerApi

    /**
     * The delay is in milliseconds, so 1000 waits one second before the startup calls run.
     */
    private val SPLASH_TIME_OUT = 1000 // 1 sec
    /**
     * These are filled by retrieveUserInfo and stay empty when no logged-in user row exists.
     */
    private var userID ="";
    private var sessionToken ="";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        handlerDatabase = HandlerDatabase(this)
        handlerApi = HandlerApi(this, this)

        Log.d("INIT", "TEST");

        // The order matters. retrieveUserInfo must run first because both requests copy userID and
        // sessionToken into their post bodies as soon as they are called. When it has sent a
        // logged-out user to ActivityLogin, no request is made.
        Handler(Looper.getMainLooper()).postDelayed({
            // call this function to retrieve data from local DB
            retrieveUserInfo()
            if (isFinishing) return@postDelayed

            // call this function to send the current app version to server
            updateAppVersion()

            // call this to retrieve data from server DB
            getLocalData()

        }, SPLASH_TIME_OUT.toLong())
    }

    // this function is to retrieve user data from local SQLite DB
    private fun retrieveUserInfo(){
        // Only the first row of the user table is read.
        val tempData: Cursor? = handlerDatabase.getAllData("user")
        tempData?.let {
            // An empty table leaves userID and sessionToken empty and starts no activity here.
            if (it.moveToFirst()) {
                val isLogin =
                    it.getString(it.getColumnIndex("IS_LOGIN")) // to check whehter the user is already login or not
                if (isLogin == "YES") {
                    userID = it.getString(it.getColumnIndex("USERID"))
                    sessionToken = it.getString(it.getColumnIndex("SESSION"))

                } else {
                    // if not yet login, go to ActivityLogin to continue login progress
                    var intent = Intent(this, ActivityLogin::class.java);
                    startActivity(intent);
                    finish();
                }
            }
        }

        tempData!!.close()
    }

    // this function is to retrieve data from server DB
    private fun getLocalData(){
        // The URL is the plain concatenation of url_main, url_api, url_api_version and the action,
        // so any separating slashes must already be in the string resources.
        val baseUrl = resources.getString(R.string.url_main)+
                resources.getString(R.string.url_api);

        val version = resources.getString(R.string.url_api_version);

        val action = "retrieve_local_data.php"

        val urlStr = baseUrl+version+action;

        Log.d("TEST", "URL: " + urlStr);

        var postData = JSONObject();
        postData.put("user_id", userID);
        postData.put("session_token", sessionToken);

        // The request runs on the IO dispatcher, and every screen change and Toast is posted back
        // with runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called");

            val res = handlerApi.httpPostJson(urlStr, postData);

            var isError = false;

            var infoStr = "";

            // A value of "NO" in res[0] marks a connection failure. Any other value means res[1]
            // holds the response body.
            if (res[0] == "NO") {
                isError = true
                infoStr = getString(R.string.server_connect_fail)
            }

            if (!isError) {
                var jsonData = res[1]
                Log.d("JSON", "JSON: " +jsonData);

                try {
                    val jsonObj = JSONObject(jsonData);

                    // check the return is there any timeout or session expired
                    val sessionObj = jsonObj.getJSONObject("session");
                    val sessionStatus = sessionObj.getString("status");

                    // Any session status other than "YES" sends the user back to ActivityLogin.
                    if (sessionStatus == "YES") {
                        //obtain data from JSON
                        val dataObj = jsonObj.getJSONObject("response");

                        //Obtain vehicle list
                        val vehicleObjectList = dataObj.getJSONArray("vehicle_list")

                        //Check the availability of array of data
                        if(vehicleObjectList.length() > 0){
                            // Delete local table data to avoid duplicate data
                            handlerDatabase.deleteAll("vehicle");

                            for(position in 0 until vehicleObjectList.length())
                            {
                                val tempObject = vehicleObjectList.getJSONObject(position);

                                val values = ContentValues().apply {
                                    // Every field is stored as the string read from JSON, and
                                    // getString throws JSONException when a key is absent.
                                    put("ID", tempObject.getString("id"))
                                    put("CODE", tempObject.getString("code"))
                                    put("VEHICLE_NO", tempObject.getString("vehicle_no"))
                                }

                                handlerDatabase.insertData(values, "vehicle");
                            }
                        }

                        runOnUiThread {
                            var intent = Intent(this@ActivitySplash, ActivityMain::class.java);
                            startActivity(intent);
                            finish();
                        }
                    }else {
                        runOnUiThread {
                            Toast.makeText(this@ActivitySplash, "Session Timed Out", Toast.LENGTH_SHORT).show()
                            var intent = Intent(this@ActivitySplash, ActivityLogin::class.java);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed or incomplete response is reported like a failed connection.
                    e.printStackTrace()
                    isError = true
                    infoStr = getString(R.string.server_connect_fail)
                }
            }

            if (isError) {
                //Request failed, show error info
                Log.d("Status", "Failed Login");

                runOnUiThread {
                    Toast.makeText(this@ActivitySplash, infoStr, Toast.LENGTH_SHORT).show()
                }
            } else {
                runOnUiThread {

                }
            }
        }
    }

    // this function is to send the current app version to server DB
    private fun updateAppVersion(){
        val baseUrl = resources.getString(R.string.url_main)+
                resources.getString(R.string.url_api);

        val version = resources.getString(R.string.url_api_version);

        val action = "update_app_version.php"

        val urlStr = baseUrl+version+action;

        Log.d("TEST", "URL: " + urlStr);

        var postData = JSONObject();
        postData.put("user_id", userID);
        postData.put("session_token", sessionToken);
        postData.put("curr_version_no", resources.getString(R.string.app_version));

        // This runs alongside the request in getLocalData, and the screen change there doesn't
        // wait for this result.
        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called");

            val res = handlerApi.httpPostJson(urlStr, postData);

            var isError = false;

            var infoStr = "";

            if (res[0] == "NO") {
                isError = true
                infoStr = getString(R.string.server_connect_fail)
            }

            if (!isError) {
                var jsonData = res[1]
                Log.d("JSON", "JSON: " + jsonData);

                try {
                    val jsonObj = JSONObject(jsonData);

                    // check the return is there any timeout or session expired
                    val sessionObj = jsonObj.getJSONObject("session");
                    val sessionStatus = sessionObj.getString("status");

                    // The response is only parsed for its session status, and neither outcome
                    // changes the screen.
                    if (sessionStatus == "YES") {

                    }
                    else {

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            if (isError) {
                //Request failed, show error info
                Log.d("Status", "Failed Login");
                runOnUiThread {
                    Toast.makeText(this@ActivitySplash, infoStr, Toast.LENGTH_SHORT).show()
                }
            } else {
                runOnUiThread {

                }
            }
        }
    }
}

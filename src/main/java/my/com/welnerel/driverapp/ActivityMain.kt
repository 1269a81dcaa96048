/*
 * Runs the driver's main screen: a map with the driver's first location fix and today's delivery
 * stops, clock-in and clock-out cards, and buttons that open bottom sheets. onCreate reads the
 * stored login, then chains two server requests through a callback: retrieveData fills the cards
 * and clockInStatus, then retrieveDeliveryList fills gasStationJsonArray and draws one marker per
 * stop. Its completion handler fits the camera to latLngBounds, which is shared with the driver's
 * own marker. In parallel, grantAllPermissions walks through permissions, location settings and
 * battery optimization one step per call, and each activity-result launcher re-enters that chain
 * when its screen returns.
 */
package my.com.welnerel.driverapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerLocation
import my.com.welnerel.driverapp.classes.HandlerPermission

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivityMain : AppCompatActivity(),OnMapReadyCallback, OnMarkerClickListener {
    /**
     * Both are set to this activity in onCreate; dialogs, intents and toasts inside lambdas and
     * coroutines use them instead of a bare this.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    lateinit var handlerPermission : HandlerPermission
    lateinit var handlerLocation : HandlerLocation
    /**
     * userID and sessionToken stay at their initial values until retrieveUserInfo reads them from
     * the local database, and both server requests post them, so retrieveUserInfo must run before
     * retrieveData and retrieveDeliveryList.
     */
    private var userID = ""
    private var sessionToken = ""
    /**
     * One guard is shared by the clock-in, clock-out and delivery-list buttons: while it is true,
     * taps on any of the three are ignored, and the lambda handed to each bottom sheet clears it
     * and re-enables its button.
     */
    var isButtonClicked = false
    private var isLocationUpdateReceived = false
    /**
     * Every launcher is registered during onCreate, directly or through initLaunchers, because
     * registerForActivityResult has to be called before the activity reaches STARTED.
     */
    private lateinit var batteryOptimizerLauncher : ActivityResultLauncher<Intent>
    private lateinit var locationSettingsLauncher : ActivityResultLauncher<IntentSenderRequest>
    private lateinit var permissionLauncher : ActivityResultLauncher<Intent>
    private lateinit var settingsLauncher : ActivityResultLauncher<Intent>
    private lateinit var startLocationLauncher : ActivityResultLauncher<IntentSenderRequest>
    lateinit var deliveryListButton: MaterialButton
    lateinit var clockInButton: FloatingActionButton
    lateinit var clockOutButton: FloatingActionButton
    private lateinit var mMap: GoogleMap
    private lateinit var mapFragment: SupportMapFragment
    private lateinit var loadingFrame : FrameLayout
    private lateinit var refreshButton: FloatingActionButton
    /**
     * Both are written on the IO thread by retrieveData; clockInStatus is passed to the delivery
     * list sheet at the moment of the tap, so a tap before the response arrives passes the initial
     * value.
     */
    private var totalDeliveries = ""
    private var clockInStatus = ""
    private lateinit var totalDeliveriesText: TextView
    private lateinit var clockInCard: MaterialCardView
    private lateinit var clockOutCard: MaterialCardView
    private lateinit var clockOutTitle: TextView
    private lateinit var clockOutDescription: TextView
    private lateinit var logoutButton: FloatingActionButton
    private lateinit var complaintButton: FloatingActionButton
    private lateinit var todayDeliveryCard: CardView
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    /**
     * Holds the single fix kept by locationCallback, which stops listening after its first result.
     */
    private var lastLocation: Location? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * Filled on the IO thread by retrieveDeliveryList and read on the main thread only after that
     * coroutine completes, so the two threads never use it at the same time.
     */
    private lateinit var gasStationJsonArray: JSONArray
    private lateinit var latLngArray: ArrayList<LatLng>
    /**
     * Collects the driver's fix and every delivery stop; build() throws when no point was
     * included, so it is only built after at least one stop has been added.
     */
    private val latLngBounds = LatLngBounds.Builder()



    companion object {
        // Both are milliseconds, so the location request asks for a fix every second and accepts
        // one no faster than that.
        private const val INTERVAL: Long = 1000 * 1
        private const val FASTEST: Long = 1000 * 1
        // Lets onRequestPermissionsResult tell setUpMap's own fine-location request apart from
        // HandlerPermission.REQUEST_CODE.
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }



    /**
     * Order matters here: views and the map callback are wired first, and the loading overlay is
     * shown until the stop markers are drawn or a request fails. The user info is read before the
     * two chained requests that post it, and the launchers are registered before
     * grantAllPermissions can launch any of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        context = this
        activity = this
        handlerDatabase = HandlerDatabase(this)
        handlerApi = HandlerApi(this,this)
        handlerPermission = HandlerPermission(this,this)
        handlerLocation = HandlerLocation.getInstance()
        todayDeliveryCard = findViewById(R.id.today_delivery)
        totalDeliveriesText = findViewById(R.id.total_deliveries)
        clockInCard = findViewById(R.id.clock_in_card)
        clockOutCard = findViewById(R.id.clock_out_card)
        clockInButton = findViewById(R.id.clock_in_button)
        clockOutButton = findViewById(R.id.clock_out_button)
        clockOutTitle = findViewById(R.id.driver_clock_out)
        clockOutDescription = findViewById(R.id.clock_out_description)
        logoutButton = findViewById(R.id.logoutBtn)
        complaintButton = findViewById(R.id.complaintBtn)
        refreshButton = findViewById(R.id.refreshBtn)
        deliveryListButton = findViewById(R.id.view_delivery_button)
        loadingFrame = findViewById(R.id.loading)
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later on the main thread and starts the location request from there.
        mapFragment.getMapAsync(this)
        loadingFrame.visibility = View.VISIBLE
        // Keeps only the first usable fix: after storing it, the callback removes itself and
        // places one marker. A result whose lastLocation is null is ignored, and updates keep
        // coming until a non-null fix arrives.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                super.onLocationResult(result)
                val location = result.lastLocation
                location?.let {
                    lastLocation = location
                    val latLng = LatLng(location.latitude, location.longitude)
                    Log.d("Current location","$latLng")
                    fusedLocationClient.removeLocationUpdates(this)
                    isLocationUpdateReceived = true
                    placeMarkerOnMap(latLng)
                }
            }
        }

        BottomFragmentClockIn()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        latLngArray = arrayListOf()
        gasStationJsonArray = JSONArray()
        // The clock-in, clock-out and delivery-list handlers share the same pattern: set the
        // guard, disable the button, and show a sheet whose dismiss lambda undoes both.
        clockInButton.setOnClickListener {
            if(!isButtonClicked){
                isButtonClicked = true
                clockInButton.isEnabled = false
                val bottomSheetFragment = BottomFragmentClockInv3 {
                    // Reset the button state
                    clockInButton.isEnabled = true
                    isButtonClicked = false
                }
                bottomSheetFragment.show(supportFragmentManager,"Clock In")
            }
        }
        clockOutButton.setOnClickListener {
            if(!isButtonClicked){
                isButtonClicked = true
                clockOutButton.isEnabled = false
                val bottomSheetFragment = BottomFragmentClockOut {
                    // Reset the button state
                    clockOutButton.isEnabled = true
                    isButtonClicked = false
                }
                bottomSheetFragment.show(supportFragmentManager,"Clock Out")
            }
        }
        deliveryListButton.setOnClickListener {
            if(!isButtonClicked){
                isButtonClicked = true
                deliveryListButton.isEnabled = false
                // clockInStatus is read at tap time, so the sheet sees whatever retrieveData has
                // stored by then.
                val bottomSheetFragment = BottomFragmentDeliveryList(clockInStatus,supportFragmentManager) {
                    // Reset the button state
                    deliveryListButton.isEnabled = true
                    isButtonClicked = false
                }
                bottomSheetFragment.show(supportFragmentManager,"Delivery List")
            }
        }
        logoutButton.setOnClickListener {
            val logoutDialog = LogoutDialog(lifecycleScope,this,this)
            logoutDialog.show()
        }
        complaintButton.setOnClickListener {
            val bottomSheetFragment = BottomFragmentWebComplaint()
            bottomSheetFragment.show(supportFragmentManager,"Confirm Offload")
        }
        // Recreates the screen by finishing and restarting it with the same intent; passing 0, 0
        // to overridePendingTransition removes both animations so the reload happens in place, and
        // onCreate then rereads everything.
        refreshButton.setOnClickListener {
            finish();
            overridePendingTransition(0, 0);
            startActivity(getIntent());
            overridePendingTransition(0, 0);
        }
        // Runs when the file-access or install-permission screen returns. Once
        // getAllNeededPermission is true, it asks for file access first and for install permission
        // after that. Each non-cancelable dialog relaunches through this same launcher, so the
        // loop repeats until both are granted.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
            if(handlerPermission.getAllNeededPermission()){
                if(!handlerPermission.checkFileAccessPermission()){
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Permissions")
                        .setMessage("Please enable file access permission for app update")
                        .setPositiveButton("OK") { di: DialogInterface?, i: Int ->
                            handlerPermission.requestFileAccessPermission(permissionLauncher)
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                } else if(!handlerPermission.checkInstallPermission()){
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Permissions")
                        .setMessage("Please enable install unknown apps permission for app update")
                        .setPositiveButton("OK") { di: DialogInterface?, i: Int ->
                            handlerPermission.requestInstallPermission(permissionLauncher)
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                }
            }
        }
        // retrieveUserInfo must run first because it supplies the credentials that the requests
        // below send.
        retrieveUserInfo()

        // retrieveDeliveryList starts only from retrieveData's completion handler, so the two
        // requests never overlap; it still runs when retrieveData failed.
        retrieveData {
            retrieveDeliveryList()
        }
        initLaunchers()
        grantAllPermissions()
    }

    override fun onDestroy() {
        // The first fix removes the updates; an activity finished before it arrives removes them here.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    /**
     * Returns right after asking for fine location when it is not granted, and runs again from
     * onRequestPermissionsResult once it is. isMyLocationEnabled and requestLocationUpdates throw
     * SecurityException without that permission.
     */
    private fun setUpMap() {
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),LOCATION_PERMISSION_REQUEST_CODE)
            return
        }

        mMap.isMyLocationEnabled = true
        // High-accuracy updates are delivered on the main looper, so the callback can add map
        // markers directly without switching threads.
        val myLocationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL).apply {
            setMinUpdateIntervalMillis(FASTEST)
        }.build()
        Log.e("Test","Before Callback")
        fusedLocationClient.requestLocationUpdates(myLocationRequest,locationCallback, Looper.getMainLooper())
    }

    /**
     * The camera starts at a fixed point at zoom 9 and stays there until retrieveDeliveryList
     * animates it to the stops' bounds.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        googleMap.getUiSettings().setZoomControlsEnabled(true)
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(1.5534, 110.3595), 9.0f));
        mMap.setOnMarkerClickListener(this);
        setUpMap()
    }

    /**
     * Returning false keeps the map's default behaviour: the camera centres on the marker and its
     * info window opens with the title and "Doc No" snippet.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }

    /**
     * Decodes the tanker drawable and scales it to 100 by 100 pixels without filtering; it decodes
     * again on every call.
     */
    fun generateSmallIcon(context: Context): Bitmap {
        val height = 100
        val width = 100
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.tanker)
        return Bitmap.createScaledBitmap(bitmap, width, height, false)
    }

    /**
     * Adds the fix to the shared bounds. The camera is only fitted in retrieveDeliveryList's
     * completion handler, so a fix that arrives before that is inside the framed area, while one
     * that arrives afterwards gets a marker but does not move the camera.
     */
    private fun placeMarkerOnMap(location: LatLng) {
        mapFragment.getMapAsync { googleMap ->
            latLngBounds.include(location)
            val userMarkerOptions = MarkerOptions().position(location)
            userMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(generateSmallIcon(this)))
            googleMap.addMarker(userMarkerOptions)
        }
    }

    /**
     * Only the first row of the user table is read. When IS_LOGIN is "YES", the id and session
     * token are loaded. Any other value shows a toast and opens the login screen in a cleared
     * task. If the table has no row, both fields keep their initial values.
     */
    private fun retrieveUserInfo() {
        val cursor = handlerDatabase.getAllData("user")
        if (cursor != null && cursor.moveToFirst()) {
            val loginStatus = cursor.getString(cursor.getColumnIndex("IS_LOGIN"))
            if (loginStatus == "YES") {
                userID = cursor.getString(cursor.getColumnIndex("USERID"))
                sessionToken = cursor.getString(cursor.getColumnIndex("SESSION"))
            } else {
                Toast.makeText(context,"You are logged out.",Toast.LENGTH_SHORT).show()
                val logoutIntent = Intent(activity, ActivityLogin::class.java)
                // NEW_TASK with CLEAR_TASK removes this activity's task, so back cannot return
                // here; finish() does not end onCreate, and the requests and permission chain
                // after this call still start.
                logoutIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(logoutIntent)
                activity.finish()
            }
        }
        cursor.close()
    }

    /**
     * The URL is three string resources followed by the endpoint name. The code treats "NO" at
     * index 0 of httpPostJson's result as a connection failure and reads the response body from
     * index 1. A session status other than "YES" shows the server's message.
     */
    private fun retrieveData(callback: () -> Unit) {
        val urlData = resources.getString(R.string.url_main) +
                resources.getString(R.string.url_api) +
                resources.getString(R.string.url_api_version) + "retrieve_data.php"
        Log.d("Retrieve Data", "URL: $urlData")
        val postData = JSONObject()
        postData.put("user_id",userID)
        postData.put("session_token",sessionToken)
        Log.d("post data", "user_id: $userID")
        lifecycleScope.launch(Dispatchers.IO) {
            // do stuff on a background thread
            Log.d("TAG", "called")
            val mResult = handlerApi.httpPostJson(urlData, postData)
            var status = true
            var message = ""
            if (mResult[0] == "NO") {
                status = false
                message = getString(R.string.server_connect_fail)
            }
            if (status) {
                val data_str = mResult[1]
                Log.d("JSON", "JSON: $data_str")
                try {
                    val json = JSONObject(data_str)
                    val statusObject = json.getJSONObject("session")
                    val sessionStatus = statusObject.getString("status")
                    // Example: {"session":{"status":"YES"},"response":{...}} fills the cards,
                    // while {"session":{"status":"NO","message":"..."}} turns that message into
                    // the toast text.
                    status = if (sessionStatus == "YES") {
                        val profileJson = json.getJSONObject("response")
                        // Written on the IO thread and read inside runOnUiThread below and later
                        // by the delivery list button.
                        clockInStatus = profileJson.getString("clock_in_status")
                        val clockOutStatus = profileJson.getString("clock_out_status")
                        val clockOutTime = profileJson.getString("clock_out_time")
                        totalDeliveries = profileJson.getString("total_deliveries")
                        Log.d("clockInStatus", "clockInStatus: $clockInStatus")
                        runOnUiThread {
                            // A clock_in_status of "YES" shows the clock-out card and hides the
                            // clock-in card; any other value, including "NO", does the reverse.
                            if (clockInStatus == "YES") {
                                clockInCard.visibility = View.GONE
                                clockOutCard.visibility = View.VISIBLE
                            } else {
                                clockInCard.visibility = View.VISIBLE
                                clockOutCard.visibility = View.GONE
                            }
                            // The description changes only when clock_out_status is "YES";
                            // otherwise it keeps the text from the layout.
                            if (clockOutStatus == "YES") {
                                clockOutDescription.text = "At $clockOutTime"
                            }
                            // Example: total_deliveries "3" becomes "You have 3 location(s) to
                            // deliver".
                            totalDeliveriesText.text = "You have $totalDeliveries location(s) to deliver"
                        }
                        true
                    } else {
                        message = statusObject.getString("message")
                        false
                    }
                } catch (e: JSONException) {
                    // A malformed response is reported like a failed connection
                    e.printStackTrace()
                    status = false
                    message = getString(R.string.server_connect_fail)
                }
            }
            // On failure this request hides the loading overlay itself; on success it leaves the
            // overlay for retrieveDeliveryList's completion handler to hide.
            if (!status) {
                Log.d("Status", "Failed Login")
                runOnUiThread {
                    loadingFrame.visibility = View.GONE
                    Toast.makeText(this@ActivityMain, message, Toast.LENGTH_SHORT).show()
                }
            }
        }.invokeOnCompletion { // thread do stuff when done
            runOnUiThread {
                callback()
            }
        }
    }
    /**
     * Posts the same credentials to the delivery list endpoint and copies each stop's name,
     * document number and coordinates into gasStationJsonArray on the IO thread. The completion
     * handler then draws the markers and frames the camera on the main thread.
     */
    private fun retrieveDeliveryList() {
        val deliveryList = resources.getString(R.string.url_main) +
                resources.getString(R.string.url_api) +
                resources.getString(R.string.url_api_version) + "retrieve_delivery_list.php"
        Log.d("RETRIEVE DELIVERY LIST", "URL: $deliveryList")
        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)
        Log.d("post data", "user_id: $userID")
        lifecycleScope.launch(Dispatchers.IO) {
            // do stuff on a background thread
            Log.d("TAG", "called")
            val mResult = handlerApi.httpPostJson(deliveryList, postData)
            var status = true
            var message = ""
            if (mResult[0] == "NO") {
                status = false
                message = getString(R.string.server_connect_fail)
            }
            if (status) {
                val data_str = mResult[1]
                Log.d("JSON", "JSON: $data_str")
                try {
                    val json = JSONObject(data_str)
                    val statusObject = json.getJSONObject("session")
                    val sessionStatus = statusObject.getString("status")
                    status = if (sessionStatus == "YES") {
                        val profileJson = json.getJSONObject("response")
                        val todayDeliveryList =
                            profileJson.getJSONArray("today_delivery_list")
                        // A missing key in any entry throws JSONException and the whole response
                        // is reported as a failure, but the entries already put into
                        // gasStationJsonArray stay there and still get markers.
                        if (todayDeliveryList.length() > 0) {
                            val deliveryLength = todayDeliveryList.length()
                            for (i in 0 until deliveryLength) {
                                val deliveryObject = todayDeliveryList.getJSONObject(i)
                                val productData = ArrayList<String>()
                                val productJsonArray = deliveryObject.getJSONArray("product_list")
                                val latitude = deliveryObject.getString("latitude")
                                val longitude = deliveryObject.getString("longitude")

                                val gasStationJsonObject = JSONObject()
                                gasStationJsonObject.put("location_name",deliveryObject.getString("location_name"))
                                gasStationJsonObject.put("doc_no",deliveryObject.getString("doc_no"))
                                // Coordinates are kept as strings here and only parsed into
                                // doubles when the markers are drawn.
                                gasStationJsonObject.put("latitude",latitude)
                                gasStationJsonObject.put("longitude",longitude)
                                Log.d("GAS JSON OBJECT",gasStationJsonObject.toString())
                                gasStationJsonArray.put(gasStationJsonObject)

                                val productCount = productJsonArray.length()

                                for (i in 0 until productCount){
                                    val productList = productJsonArray.getString(i)
                                    productData.add(productList)
                                }
                            }
                        }
                        runOnUiThread {
                        }
                        true
                    } else {
                        message = statusObject.getString("message")
                        false
                    }
                } catch (e: JSONException) {
                    // A malformed response is reported like a failed connection
                    e.printStackTrace()
                    status = false
                    message = getString(R.string.server_connect_fail)
                }
            }
            // Unlike retrieveData, the failure path leaves the loading overlay alone; the
            // completion handler below hides it in every case.
            if (!status) {
                Log.d("Status", "Failed Login")
                runOnUiThread {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        }.invokeOnCompletion { // thread do stuff when done
            runOnUiThread {
                mapFragment.getMapAsync { googleMap ->
                    if (gasStationJsonArray.length() > 0) {
                        Log.d("GAS JSON ARRAY",gasStationJsonArray.toString())

                        for (i in 0 until gasStationJsonArray.length()) {
                            val currentJsonObject = gasStationJsonArray.getJSONObject(i)
                            val latitude = currentJsonObject.getString("latitude").toDouble()
                            val longitude = currentJsonObject.getString("longitude").toDouble()
                            val currentLatLng = LatLng(latitude, longitude)
                            val locationName = currentJsonObject.getString("location_name")
                            val docNo = currentJsonObject.getString("doc_no")
                            latLngBounds.include(currentLatLng)
                            val currentMarkerOptions = MarkerOptions().position(currentLatLng)
                            currentMarkerOptions.icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    BitmapFactory.decodeResource(
                                        resources, R.mipmap.gas_station
                                    )
                                )
                            )
                                .title(locationName)
                                .snippet("Doc No : $docNo")
                            googleMap.addMarker(currentMarkerOptions)
                        }
                        // The bounds cover every stop, plus the driver's fix if it arrived before
                        // this point.
                        val cu = latLngBounds.build()
                        val mPadding = 0
                        val moveCamera = CameraUpdateFactory.newLatLngBounds(cu, mPadding)
                        moveCamera.let {
                            val bottomSheetHeight = todayDeliveryCard.height
                            // Padding keeps markers clear of the top controls and the delivery
                            // card: a card 300 px tall gives a bottom padding of 350 px. The
                            // bounds are then fitted with another 200 px inside that area.
                            googleMap.setPadding(0,500,0,bottomSheetHeight + 50)
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(cu,200))
                            loadingFrame.visibility = View.GONE
                        }
                    } else {
                        // With no stops, the camera stays where onMapReady put it and only the
                        // overlay is removed.
                        loadingFrame.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Starts LocationService only when all three class-level flags are true and the service is not
     * already active; otherwise it restarts the permission chain and does not start the service in
     * that call.
     */
    fun startLocationService() {
        if(!HandlerPermission.isPermissionEnabled ||
            !HandlerLocation.locationSettingsEnabled ||
            !HandlerLocation.batteryOptimizerEnabled){
            grantAllPermissions()
        } else {
            if(!LocationService.IS_ACTIVE){
                val locationService = Intent(this,LocationService::class.java)
                startService(locationService)
            }
        }
    }
    /**
     * Stops the service only when LocationService reports itself active, so a second call does
     * nothing.
     */
    fun stopLocationService() {
        if(LocationService.IS_ACTIVE) {
            val locationService = Intent(this,LocationService::class.java)
            stopService(locationService)
        }
    }
    /**
     * The settings and battery launchers re-run the chain on return whatever the result. The
     * location-settings launcher marks the settings enabled and continues on RESULT_OK; on any
     * other result it shows a non-cancelable dialog whose OK retries. startLocationLauncher sets
     * the same flag but does not continue the chain.
     */
    private fun initLaunchers() {
        settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
            grantAllPermissions()
        }
        locationSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()){result ->
            if(result.resultCode == RESULT_OK){
                HandlerLocation.locationSettingsEnabled = true
                grantAllPermissions()
            } else {
                MaterialAlertDialogBuilder(this)
                    .setTitle("Settings")
                    .setCancelable(false)
                    .setMessage("Please enable location service to continue")
                    .setPositiveButton("OK"){di,i ->
                        grantAllPermissions()
                        di.dismiss()
                    }
                    .show()
            }
        }
        batteryOptimizerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
            grantAllPermissions()
        }
        startLocationLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()){result ->
            if(result.resultCode == RESULT_OK){
                HandlerLocation.locationSettingsEnabled = true
            } else {
                MaterialAlertDialogBuilder(this)
                    .setTitle("Settings")
                    .setCancelable(false)
                    .setMessage("Please enable location service to continue")
                    .setPositiveButton("OK"){di,i ->
                        di.dismiss()
                    }
                    .show()
            }
        }
    }
    /**
     * Does one step per call, guided by class-level flags that survive the refresh restart within
     * the process: permissions, then location settings, then battery optimization. When
     * getAllNeededPermission returns false, this call does nothing more. Example: with permissions
     * granted and location off, the first call sets isPermissionEnabled and recurses into the
     * location step, and locationSettingsLauncher's RESULT_OK sets its flag and recurses into the
     * battery step.
     */
    private fun grantAllPermissions() {
        if(!HandlerPermission.isPermissionEnabled){
            if(handlerPermission.getAllNeededPermission()){
                HandlerPermission.isPermissionEnabled = true
                grantAllPermissions()
            }
        } else if(!HandlerLocation.locationSettingsEnabled) {
            // A true result goes straight to the battery step without re-entering this method; a
            // false result re-runs the whole chain.
            handlerLocation.checkLocationSettings(this,locationSettingsLauncher,{resultOk ->
                if(resultOk){
                    if(!HandlerLocation.batteryOptimizerEnabled){
                        handlerLocation.ignoreBatteryOptimization(this,batteryOptimizerLauncher)
                    }
                } else {
                    grantAllPermissions()
                }
            })
        } else if (!HandlerLocation.batteryOptimizerEnabled){
            handlerLocation.ignoreBatteryOptimization(this,batteryOptimizerLauncher)
        }
    }

    /**
     * One callback serves both setUpMap's request and HandlerPermission's request, so each branch
     * checks its own request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Fine location granted to setUpMap's own request: set the map up now that it may.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && ::mMap.isInitialized &&
            grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
            setUpMap()
        }
        // The branch runs only for HandlerPermission's request when at least one permission in it
        // was denied: the app settings screen is opened, and its result re-enters the permission
        // chain.
        if (
            grantResults.contains(PackageManager.PERMISSION_DENIED) &&
            (requestCode == HandlerPermission.REQUEST_CODE)
        ) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Permissions")
                .setCancelable(false)
                .setMessage("Please enable all the required permissions to continue")
                .setPositiveButton("OK") { di: DialogInterface?, i: Int ->
                    settingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                }
                .show()
        } else {
            // Reached for every other result, including setUpMap's grant, a fully granted
            // HandlerPermission request and an empty grantResults array. It asks for file access
            // first and for install permission after that, and each dialog continues through
            // permissionLauncher.
            if(!handlerPermission.checkFileAccessPermission()){
                MaterialAlertDialogBuilder(this)
                    .setTitle("Permissions")
                    .setMessage("Please enable file access permission for app update")
                    .setPositiveButton("OK") { di: DialogInterface?, i: Int ->
                        handlerPermission.requestFileAccessPermission(permissionLauncher)
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            } else if(!handlerPermission.checkInstallPermission()){
                MaterialAlertDialogBuilder(this)
                    .setTitle("Permissions")
                    .setMessage("Please enable install unknown apps permission for app update")
                    .setPositiveButton("OK") { di: DialogInterface?, i: Int ->
                        handlerPermission.requestInstallPermission(permissionLauncher)
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }
}

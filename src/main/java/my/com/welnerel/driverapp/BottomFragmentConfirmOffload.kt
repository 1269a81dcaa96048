/*
 * Shows a bottom sheet where a driver confirms offloading one scheduled delivery. It loads the
 * schedule's details and item list from the server, allows proof photos only within 500 metres of
 * the station, and then posts the photos, the remark and the driver's position to confirm the
 * offload. Creation wires the views, the camera launcher and the buttons, then reads the logged-in
 * user from the local database before fetching the schedule, because the fetch sends that user's
 * ID and session token. Each capture passes through one shared file into a base64 photo list; the
 * photo grid adapter holds that same list, and the confirm request reads it. Network calls run on
 * the IO dispatcher, and every view change is posted back through runOnUiThread.
 */
package my.com.welnerel.driverapp

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.maps.android.SphericalUtil

import java.io.File
import java.io.Serializable
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerFiles
import my.com.welnerel.driverapp.classes.HandlerPhoto
import my.com.welnerel.driverapp.classes.HandlerUtilities
import my.com.welnerel.driverapp.dialogs.DialogWarning

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * delivery_schedule_id selects the schedule that is both fetched and confirmed, and it defaults to
 * empty. The sheet is created expanded and not draggable, and onStart expands it again each time
 * the fragment starts.
 */
class BottomFragmentConfirmOffload (private var delivery_schedule_id: String = "",
                                    var supportFragmentManager: FragmentManager? = null) : BottomSheetDialogFragment() {
    /**
     * Replaced at creation before ProductAdapter is built, so this field and the adapter share one
     * list; the fetch appends to it from the IO thread, and the adapter is told to refresh on the
     * UI thread.
     */
    private var dataArrayList = ArrayList<ItemList>()
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    lateinit var handlerApi: HandlerApi
    lateinit var handlerDatabase: HandlerDatabase
    lateinit var handlerPhoto: HandlerPhoto
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerUtilities: HandlerUtilities
    /**
     * Stays true from a tap on the confirm button until the attempt ends in an empty-list refusal,
     * a failed request or a success.
     */
    var isConfirmOffloadButtonClicked = false
    lateinit var fm: FragmentManager
    /**
     * Metres between the driver and the station, taken at the latest photo tap that had both
     * positions.
     */
    var distance: Double? = null
    private var lastLocation: Location? = null
    private lateinit var loadingFrame: android.widget.FrameLayout
    private var userID = ""
    private var sessionToken = ""
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    private lateinit var confirmOffloadBottomSheet: BottomSheetDialog
    private lateinit var remark: TextInputEditText
    private lateinit var remarkLayout: TextInputLayout
    private lateinit var closeButton: ImageView
    private lateinit var doc_no: TextView
    private lateinit var locationName: TextView
    private lateinit var totalAmount: TextView
    private lateinit var status: TextView
    /**
     * Taken from the fetched schedule and sent back in the confirm request.
     */
    private var locationID = ""
    private var vehicleID = ""
    private var vehicleNo = ""
    /**
     * Set to "after" before every capture; saveTankerImage adds the new photo to the grid unless
     * this value is "before".
     */
    private var photoStatus = ""
    private lateinit var recyclerViewAdapterTanker2: PhotoRecyclerViewAdapter2
    private lateinit var takePhotoButton2: Button
    private lateinit var confirmOffloadButton: Button
    private lateinit var recycler_view_tanker2: RecyclerView
    /**
     * Passed to PhotoRecyclerViewAdapter2 as its dataSet, so the adapter's add and delete change
     * the same list that submitconfirmOffload encodes.
     */
    private lateinit var tankerPhotoList2: ArrayList<Photo>

    /**
     * Registered during dialog creation; its callback hands tankerimageUri to saveTankerImage when
     * the camera returns RESULT_OK.
     */
    private lateinit var cameraActivityLauncherTanker: ActivityResultLauncher<Intent>
    /**
     * Assigned in takeTankerPhoto just before the camera launches, so it is set whenever the
     * launcher callback reads it.
     */
    private lateinit var tankerimageUri: Uri

    private var customer_lat = ""
    private var customer_lng = ""
    private var before_driver_lat = ""
    private var before_driver_lng = ""
    /**
     * Recorded at each photo tap that passes the location check, and sent together with the
     * latitude as "lat,lng" in after_offload_location.
     */
    private var after_driver_lat = ""
    private var after_driver_lng = ""
    private lateinit var deliveryDate: TextView

    private lateinit var recycler_view: RecyclerView
    private lateinit var dataAdapter: ProductAdapter
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Both LatLng fields start uninitialised; the photo button checks them with isInitialized
     * rather than comparing them to null.
     */
    private lateinit var currentLatLng: LatLng
    /**
     * Set only after the schedule fetch succeeds, from the station's location_lat and
     * location_lng.
     */
    private lateinit var customerLatLng: LatLng


    companion object {
        /**
         * Identifies the fine-location permission request made by getCurrentLatLng.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Applies the bottom-sheet style resource to the dialog this fragment creates.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }
    /**
     * Builds the whole sheet. Views and handlers are bound first; retrieveUserInfo then runs
     * before retrieveData so the fetch carries the stored user ID and token, and getCurrentLatLng
     * starts a location lookup early so a fix may be ready by the first photo tap.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        confirmOffloadBottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // A sheet the system recreates gets its delivery back from the saved state.
        savedInstanceState?.getString("delivery_schedule_id")?.let { delivery_schedule_id = it }
        activity = requireActivity()
        context = requireContext()
        // Inflated with no parent because the dialog, not a fragment container, hosts the view.
        val view = requireActivity().layoutInflater.inflate(R.layout.confirm_offload_bottom_sheet, null)
        confirmOffloadBottomSheet.setContentView(view)
        fm = (activity as FragmentActivity).supportFragmentManager
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerPhoto = HandlerPhoto(context, activity)
        handlerFiles = HandlerFiles(context, activity)
        handlerUtilities = HandlerUtilities(context, activity)
        loadingFrame = view.findViewById(R.id.loading)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

        bottomSheetBehavior = confirmOffloadBottomSheet.behavior
        bottomSheetBehavior.state = (BottomSheetBehavior.STATE_EXPANDED)
        bottomSheetBehavior.isDraggable = false
        // Lets the sheet reach the full screen height plus 40 pixels; a screen 2400 pixels tall
        // gives a 2440-pixel limit.
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
        remarkLayout = view.findViewById(R.id.confirm_remark_layout)
        remark = view.findViewById(R.id.confirm_remark_input)
        closeButton = view.findViewById(R.id.close)
        doc_no = view.findViewById(R.id.doc_no)
        status = view.findViewById(R.id.status)
        locationName = view.findViewById(R.id.location_name)
        totalAmount = view.findViewById(R.id.total_quantity)
        deliveryDate = view.findViewById(R.id.delivery_date)
        confirmOffloadButton = view.findViewById(R.id.submit_clock_in)
        takePhotoButton2 = view.findViewById(R.id.take_photo_btn_2)
        recycler_view_tanker2 = view.findViewById(R.id.recycler_view_tanker_2)
        tankerPhotoList2 = ArrayList()

        // The adapter receives tankerPhotoList2 itself, so changes made through the adapter show
        // up in the list the confirm request reads.
        recyclerViewAdapterTanker2 = PhotoRecyclerViewAdapter2(activity, activity, tankerPhotoList2)
        recycler_view_tanker2.layoutManager = GridLayoutManager(context, 2)
        recycler_view_tanker2.adapter = recyclerViewAdapterTanker2

        // Launchers must be registered while the fragment is being created, before it is started,
        // which is why this happens inside onCreateDialog.
        cameraActivityLauncherTanker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                result ->
            if (result.resultCode == Activity.RESULT_OK) {
                saveTankerImage(tankerimageUri)
            } else if (result.resultCode == Activity.RESULT_CANCELED) {
                // Result was canceled
                requireActivity().setResult(Activity.RESULT_OK)
            }
        }
        recycler_view = view.findViewById(R.id.recycler_view)
        // Recreated here, and the adapter on the next line is built on this new list.
        dataArrayList = ArrayList()
        dataAdapter = ProductAdapter(dataArrayList)
        recycler_view.adapter = dataAdapter
        recycler_view.layoutManager = LinearLayoutManager(context)
        takePhotoButton2.setOnClickListener {
            // The lookup started here finishes later, so the check below uses whatever fix an
            // earlier lookup stored, such as the one started at creation.
            getCurrentLatLng()
            // Without a fix yet, or before the station is loaded, there is no distance to check.
            if (!::currentLatLng.isInitialized || !::customerLatLng.isInitialized) {
                Toast.makeText(context, "Your location is not known yet. Please try again.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Calculate the distance between the driver and the station
            distance = SphericalUtil.computeDistanceBetween(currentLatLng, customerLatLng)
            // Stored for the confirm request as the driver's position at the photo attempt.
            after_driver_lat = currentLatLng.latitude.toString()
            after_driver_lng = currentLatLng.longitude.toString()
            Log.d("Current location", currentLatLng.toString())
            val distance_string = String.format(Locale.US, "%.2f", distance)
            // The distance is rounded to two decimals before the check, so 500.004 m becomes
            // "500.00", parses back to 500.0 and still passes; 500.006 becomes "500.01" and is
            // refused. SphericalUtil returns metres, so the limit is 500 metres from the station.
            // Locale.US keeps the decimal point that toDouble reads, whatever the device locale.
            if (distance_string.toDouble() > 500) {
                Toast.makeText(context, "You are too far from station. Photo Taking is not allowed.", Toast.LENGTH_SHORT).show()
            } else{
                // Marks the next capture so that saveTankerImage adds it to the proof grid.
                photoStatus = "after"
                takeTankerPhoto()
            }
        }
        // Must run before retrieveData, which posts userID and sessionToken.
        retrieveUserInfo()
        confirmOffloadButton.setOnClickListener {

            // The flag and the disabled button are set together so a second tap cannot start
            // another submission while one is running; the empty-photo branch and a failed
            // submission reset both so the driver can try again.
            if (isConfirmOffloadButtonClicked == false) {
                isConfirmOffloadButtonClicked = true
                confirmOffloadButton.isEnabled = false
                // Require at least one proof of offloading photo
                when {
                    tankerPhotoList2.isEmpty() -> {
                        confirmOffloadButton.isEnabled = true
                        isConfirmOffloadButtonClicked = false
                        Toast.makeText(context, "Please make sure proof of offloading is taken.", Toast.LENGTH_SHORT).show()
                    }
                    else -> submitconfirmOffload()
                }
            }
        }
        closeButton.setOnClickListener {
            // Hides the sheet through its behaviour rather than dismissing the fragment directly.
            bottomSheetBehavior.state = (BottomSheetBehavior.STATE_HIDDEN)
        }
        // Closes the soft keyboard once the remark field loses focus.
        remark.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                handlerUtilities.hideKeyboard(v)
            }
        }
        getCurrentLatLng()
        // Starts the schedule fetch that fills the header, the product list and customerLatLng.
        retrieveData()
        return confirmOffloadBottomSheet
    }
    /**
     * Expands the sheet again on every start, such as when the driver returns from the camera.
     */
    override fun onStart() {
        super.onStart()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
    /**
     * Pairs with the restore in onCreateDialog, under the same key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("delivery_schedule_id", delivery_schedule_id)
    }
    /**
     * When fine location has not been granted, it asks for it and returns, so no fix is stored on
     * that call. Otherwise it reads the fused client's last known location, which may be null, and
     * a null result leaves any earlier currentLatLng in place.
     */
    private fun getCurrentLatLng() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
            return
        }
        val lastLocation = fusedLocationClient.lastLocation
        // Registering with the activity removes the listener when that activity stops.
        lastLocation.addOnSuccessListener(activity) { location ->
            if (location != null) {
                // Handle location object
                currentLatLng = LatLng(location.latitude, location.longitude)
            }
        }
    }
    /**
     * Reads only the first row of the "user" table. When IS_LOGIN is "YES" it keeps the user ID
     * and session token; any other value sends the driver to the login screen in a fresh task. A
     * null cursor or an empty table leaves both values empty, and the fetch that follows still
     * sends them.
     */
    private fun retrieveUserInfo() {
        val cursor: Cursor? = handlerDatabase.getAllData("user")

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val loginStatus = cursor.getString(cursor.getColumnIndex("IS_LOGIN"))

                if (loginStatus == "YES") {
                    userID = cursor.getString(cursor.getColumnIndex("USERID"))
                    sessionToken = cursor.getString(cursor.getColumnIndex("SESSION"))
                } else {
                    Toast.makeText(
                        context,
                        "You are logged out.",
                        Toast.LENGTH_SHORT
                    ).show()
                    val intent = Intent(activity, ActivityLogin::class.java)
                    // CLEAR_TASK with NEW_TASK removes every activity in the task, so back cannot
                    // return to this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    activity.finish()
                }
            }
        }
        cursor?.close() // Close the cursor to release resources
    }
    /**
     * Posts the user, token and schedule ID to view_delivery_schedule.php, fills the header fields
     * and product list, and sets the station position. Connection or JSON failures hide the loader
     * and show the server-failure string; a session status other than "YES" sends the driver to
     * login.
     */
    private fun retrieveData() {
        loadingFrame.visibility = View.VISIBLE
        // The endpoint is built from three string resources followed by the script name; the
        // confirm request builds its URL the same way.
        val url: String = resources.getString(R.string.url_main) +
                resources.getString(R.string.url_api) +
                resources.getString(R.string.url_api_version) +
                "view_delivery_schedule.php"
        Log.d("RETRIEVE DELIVERY SCHEDULE", """URL: $url""")
        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)
        postData.put("delivery_schedule_id", delivery_schedule_id)
        // The data is copied through its string form before the token is removed, so only the
        // logged copy loses it and the request still carries it.
        Log.d("post data", JSONObject(postData.toString()).apply { remove("session_token") }.toString())
        lifecycleScope.launch(Dispatchers.IO) {
            //stuff that will run in a coroutine/thread
            Log.d("TAG", "called")
            var success = true
            var message = ""
            // A first element of "NO" means the request failed; otherwise the second element is
            // the response body.
            val result = handlerApi.httpPostJson(url, postData)
            if (result[0] == "NO") {
                success = false
                message = activity.getString(R.string.server_connect_fail)
            }
            if (success) {
                val content_str: String = result[1]
                Log.d("JSON", "JSON: $content_str")
                try {
                    val jsonObject = JSONObject(content_str)
                    // The session object is checked before the response is read, so an expired
                    // session never touches the schedule fields.
                    val sessionObject = jsonObject.getJSONObject("session") // key "session" obtained as jsonobject
                    if (sessionObject.getString("status") == "YES") {
                        val responseObject =
                            jsonObject.getJSONObject("response") // key "response" obtained as jsonobject
                        val vehicle_detail = responseObject.getJSONObject("delivery_schedule_detail")
                        val array = responseObject.getJSONArray("delivery_item_list")
                        // An empty item list adds nothing, and the header is still filled.
                        if (array.length() > 0) {
                            for (i in 0 until array.length()) {
                                val temp_jsonobject = array.getJSONObject(i)
                                Log.d("Product", temp_jsonobject.getString("product_type"))
                                dataArrayList.add(
                                    ItemList(
                                        temp_jsonobject.getString("product_type"),
                                        temp_jsonobject.getString("quantity")
                                    )
                                )
                            }
                        }
                        // View fields and customerLatLng are only assigned on the UI thread,
                        // because the views may only be touched from there.
                        activity.runOnUiThread {
                            loadingFrame.visibility = View.GONE
                            doc_no.text = vehicle_detail.getString("doc_no")
                            status.text = vehicle_detail.getString("delivery_status")
                            locationName.text = vehicle_detail.getString("location_name")
                            deliveryDate.text = vehicle_detail.getString("delivery_date")
                            totalAmount.text = vehicle_detail.getString("total_quantity") + " Litres"
                            locationID = vehicle_detail.getString("location_id")
                            val customer_lat = vehicle_detail.getString("location_lat").toDouble()
                            val customer_lng = vehicle_detail.getString("location_lng").toDouble()
                            // From this point the photo button can measure the distance to the
                            // station.
                            customerLatLng = LatLng(customer_lat,customer_lng)
                            Log.d("Station location", customerLatLng.toString())
                            vehicleID = vehicle_detail.getString("vehicle_id")
                            vehicleNo = vehicle_detail.getString("vehicle_no")
                            dataAdapter.notifyDataSetChanged()
                        }
                    } else {
                        // success stays true on this path, so the final block below only hides the
                        // loader.
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Session Timed Out",
                                Toast.LENGTH_SHORT
                            ).show()
                            val intent =
                                Intent(activity, ActivityLogin::class.java)
                            activity.startActivity(intent)
                            activity.finish()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    success = false
                    message = activity.getString(R.string.server_connect_fail)
                }
            }
            if (!success) {
                Log.d("Status", "Failed Login")
                activity.runOnUiThread {
                    loadingFrame.visibility =
                        View.GONE // hide loading animation frame
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            } else {
                // Run things after done data retrieval
                activity.runOnUiThread {
                    loadingFrame.visibility = View.GONE
                }
            }
        }
    }
    /**
     * Runs only after the button guard is set and at least one proof photo exists. Success shows a
     * custom toast, opens ActivityMain and finishes the host activity. A server refusal shows the
     * server's message, and every failure path re-enables the button.
     */
    private fun submitconfirmOffload() {
        loadingFrame.visibility = View.VISIBLE // display loading animation frame
        val url: String = resources.getString(R.string.url_main) +
                resources.getString(R.string.url_api) +
                resources.getString(R.string.url_api_version) +
                "confirm_offload.php"
        Log.d("OFFLOAD TEST", """URL: $url""")
        val document_photo_base64_array = JSONArray()
        val document_photo_base64_array2 = JSONArray()
        // Each proof photo goes into the array in grid order, as its base64 string.
        for (photo in tankerPhotoList2) {
            document_photo_base64_array2.put(photo.base64)
            Log.d("PHOTO", "BASE64:" + photo.base64)
        }
        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)
        postData.put("remark", remark.text)
        postData.put("location_id", locationID)
        postData.put("delivery_schedule_id", delivery_schedule_id)
        // Each location is sent as one string joined by a comma, such as "3.1,101.6".
        postData.put("before_offload_location", before_driver_lat + "," + before_driver_lng)
        postData.put("after_offload_location", after_driver_lat + "," + after_driver_lng)
        postData.put("document_json", document_photo_base64_array)
        // The proof photos travel under the document_json2 key.
        postData.put("document_json2", document_photo_base64_array2)
        Log.d("post data", JSONObject(postData.toString()).apply { remove("session_token") }.toString())
        lifecycleScope.launch(Dispatchers.IO) {
            //stuff that will run in a coroutine/thread
            Log.d("TAG", "called")
            var success = true
            var message = ""
            val result = handlerApi.httpPostJson(url, postData)
            if (result[0] == "NO") {
                success = false
                message = activity.getString(R.string.server_connect_fail)
            }
            if (success) {
                val content_str: String = result[1]
                Log.d("JSON", "JSON: $content_str")
                try {
                    val jsonObject = JSONObject(content_str)
                    // The confirm reply reports its result in a "status" object, not in the
                    // "session" object that the fetch reads.
                    val statusObject = jsonObject.getJSONObject("status")
                    // if the offload was confirmed
                    if (statusObject.getString("status") == "YES") {
                        val shift_id = statusObject.getString("clock_in_id")
                        activity.runOnUiThread {
                            loadingFrame.visibility =
                                View.GONE // hide loading animation frame
                            // show a toast notification
                            val inflater = activity.layoutInflater
                            // The container lookup can return null, in which case the toast layout
                            // is inflated without a parent.
                            val layout = inflater.inflate(
                                R.layout.custom_toast,
                                view?.findViewById(R.id.custom_toast_container) as ViewGroup?)

                            // Set the Text to show in TextView
                            val text = layout.findViewById<TextView>(R.id.textView)
                            text.text = "Confirmed Offload Successfully"
                            val toast = Toast(context)
                            toast.duration = Toast.LENGTH_SHORT
                            toast.view = layout
                            toast.show()
                            val intent =
                                Intent(activity, ActivityMain::class.java)
                            activity.startActivity(intent)
                            // The guard is cleared before the activity finishes, keeping the flag
                            // and the button consistent with every other exit path.
                            confirmOffloadButton.isEnabled = true
                            isConfirmOffloadButtonClicked = false
                            activity.finish()
                        }
                    } else {
                        // Setting success to false routes this server refusal through the shared
                        // failure block below, which re-enables the button.
                        success = false
                        message = statusObject.getString("message")
                        activity.runOnUiThread {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    success = false
                    message = activity.getString(R.string.server_connect_fail)
                }
            }
            // Reached on connection failure, JSON failure or a server refusal.
            if (!success) {
                Log.d("Status", "Failed Login")
                activity.runOnUiThread {
                    loadingFrame.visibility =
                        View.GONE // hide loading animation frame
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    // Not confirmed, so the driver may submit again
                    confirmOffloadButton.isEnabled = true
                    isConfirmOffloadButtonClicked = false
                }
            } else {
                // Run things after done data retrieval
                activity.runOnUiThread {
                    loadingFrame.visibility = View.GONE
                }
            }
        }
    }
    /**
     * Every capture reuses the single file tanker.jpg in app-private storage, which is deleted and
     * recreated empty first. Its FileProvider URI is passed as EXTRA_OUTPUT, so the camera writes
     * the full image there, and the result arrives in the launcher callback.
     */
    private fun takeTankerPhoto() {
        val filesDir = context.filesDir
        val captureImage = File(filesDir, "tanker.jpg")
        if (captureImage.exists()) {
            captureImage.delete()
        }
        captureImage.createNewFile()
        // The provider authority comes from a string resource and has to match the provider the
        // app declares.
        tankerimageUri = FileProvider.getUriForFile(
            context,
            getString(R.string.file_provider),
            captureImage)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tankerimageUri)
        cameraActivityLauncherTanker.launch(intent)
    }
    /**
     * Turns the captured file into a rotated, compressed base64 Photo and adds it to the proof
     * grid, then deletes the file so the next capture starts fresh.
     */
    private fun saveTankerImage(imageUri: Uri) {
        val rotatedBitmap: Bitmap = handlerPhoto.rotateImage(imageUri)
        val compressedBitmap: Bitmap = handlerPhoto.compressImage(rotatedBitmap)
        val base64Photo: String = handlerPhoto.convertBitmapToString(compressedBitmap)
        // The name is the Calendar's string form at save time; only the base64 data is sent to the
        // server.
        val imageName = Calendar.getInstance().toString()
        val photo = Photo(imageName, base64Photo)
        Log.d("Test", base64Photo)
        // Since the photo button always sets photoStatus to "after", each capture from that button
        // is added.
        if (photoStatus != "before") {
            recyclerViewAdapterTanker2.addPhoto(photo)
        }
        // Clean up image file
        val filesDir = requireContext().filesDir
        val captureImage = File(filesDir, "tanker.jpg")
        if (captureImage.exists()) {
            captureImage.delete()
        }
    }
    /**
     * One captured photo: a name plus the compressed image as base64 text, which is what the grid
     * decodes and the confirm request sends.
     */
    data class Photo(
        var name: String = "",
        var base64: String = ""
    ): Serializable {
        /**
         * Only the first 10 base64 characters are printed, so logging a Photo does not dump the
         * whole image.
         */
        override fun toString(): String {
            return "Photo(name=$name, base64=${base64.take(10)})"
        }
    }
    /**
     * Shows the proof photos in a grid. It decodes each photo's base64 on bind, opens
     * ActivityPhoto on tap, and asks for confirmation before deleting on long press. dataSet is
     * the fragment's own photo list.
     */
    class PhotoRecyclerViewAdapter2(
        var context: Context, var activity: Activity,
        var dataSet: ArrayList<Photo>
    ): RecyclerView.Adapter<PhotoRecyclerViewAdapter2.ViewHolder>() {

        class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            var imageView: ImageView = view.findViewById(R.id.image_thumbnail)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_photo, parent, false)
            return ViewHolder(view)
        }
        /**
         * A new HandlerPhoto is made on every bind, and the thumbnail is rebuilt from base64 each
         * time a row is bound.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val handlerPhoto = HandlerPhoto(context, activity)
            val photo = dataSet[position]
            val imageStr = photo.base64
            val imageBitmap = handlerPhoto.convertStringToBitmap(imageStr)
            // When decoding returns null, no thumbnail is set and no click handlers are attached.
            if (imageBitmap != null) {
                val thumbnail = handlerPhoto.generateThumbnail(imageBitmap)
                holder.imageView.setImageBitmap(thumbnail)
                holder.imageView.setOnClickListener {
                    val intent = Intent(context, ActivityPhoto::class.java)
                    intent.putExtra("ImageString", imageStr)
                    activity.startActivity(intent)
                }
                // Returning true consumes the long press, so no normal tap is also delivered to
                // the row.
                holder.imageView.setOnLongClickListener {
                    val warningDialog = DialogWarning(
                        "Are you sure you want to delete this photo?",
                        "YES",
                        "NO",
                        { dialog, _ ->
                            deletePhoto(photo, holder.bindingAdapterPosition)
                            dialog.dismiss()
                        },
                    )
                    warningDialog.show((activity as FragmentActivity).supportFragmentManager, "dialog_generic")
                    true
                }
            }
        }
        /**
         * Appends to the end and reports that last index; adding to a list of 2 makes 3 items and
         * reports an insert at index 2.
         */
        fun addPhoto(photo: Photo) {
            dataSet.add(photo)
            notifyItemInserted(itemCount - 1)
        }
        private fun deletePhoto(photo: Photo, position: Int) {
            // Photo is a data class, so remove drops the first entry with equal name and base64,
            // and position is the row's index when the deletion was confirmed.
            dataSet.remove(photo)
            notifyItemRemoved(position)
        }
        override fun getItemCount(): Int =dataSet.size
    }
    /**
     * Lists the scheduled products with a logo chosen from the product type and the quantity in
     * litres.
     */
    class ProductAdapter(private val productList: ArrayList<ItemList>) :
        RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {
        class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            // Bind views from XML
            val productType: ImageView = itemView.findViewById(R.id.product_logo)
            val quantity: TextView = itemView.findViewById(R.id.amount)
        }
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ProductViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.product_list, parent, false)
            return ProductViewHolder(itemView)
        }
        override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
            val currentItem = productList[position]
            // The product type must match one of the four strings exactly; any other type sets no
            // logo image.
            if (currentItem.product_type == "PRIMAX 95 PREMIUM") {
                holder.productType.setImageResource(R.drawable.logo_primax_95)
            } else if (currentItem.product_type == "PRIMAX 97 PREMIUM") {
                holder.productType.setImageResource(R.drawable.logo_primax_97)
                // Only the PRIMAX 97 logo gets fixed layout parameters of 600 by 110 pixels,
                // aligned left.
                holder.productType.layoutParams = LinearLayout.LayoutParams(600, 110).apply {
                    gravity = Gravity.LEFT
                }
            } else if (currentItem.product_type == "BIODIESEL B7 EURO5") {
                holder.productType.setImageResource(R.drawable.logo_biodiesel_euro5_b7)
            } else if (currentItem.product_type == "BIODIESEL B20 EURO5") {
                holder.productType.setImageResource(R.drawable.logo_biodiesel_euro5_b20)
            }
            // The quantity is shown as the server sent it, with " Litres" appended.
            holder.quantity.text = currentItem.quantity + " Litres"
        }
        override fun getItemCount(): Int {
            return productList.size
        }
    }
    /**
     * One delivery item as returned by the server, with the product type and quantity both kept as
     * strings.
     */
    class ItemList(var product_type: String, var quantity: String)
}

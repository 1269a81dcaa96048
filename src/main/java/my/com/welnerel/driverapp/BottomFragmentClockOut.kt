/*
 * Presents a full-height bottom sheet where a driver works through a server-supplied checklist,
 * answers each item as Checked or N/A, attaches camera photos and submits the result to clock out.
 * On creation it reads the logged-in user from the local database, then posts to
 * retrieve_checklist.php on a background coroutine and fills dataArrayList, which
 * CheckListRecyclerViewAdapter renders from the same list object. Each row's photo button stores
 * its index in currentIndex and launches the camera into a temporary file, and the result callback
 * base64-encodes that image into the row's photoArrayList. Submitting requires every item to be
 * answered, posts all items and photos to clock_out.php, and on success stops location tracking
 * and restarts ActivityMain.
 */
package my.com.welnerel.driverapp

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerFiles
import my.com.welnerel.driverapp.classes.HandlerPhoto
import my.com.welnerel.driverapp.dialogs.DialogWarning

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * onReadyCallback is called from onStart, each time the sheet starts, after the sheet has been
 * forced expanded. Views, handlers and the camera launcher are all built in onCreateDialog, so the
 * lateinit fields below are usable only after it has run.
 */
class BottomFragmentClockOut(val onReadyCallback: () -> Unit = {}) : BottomSheetDialogFragment() {
    // Holds the checklist rows; the row adapter, the validators, submitClockOut and
    // saveTankerImage all work on this one list object, so after the adapter is built it is
    // changed in place rather than replaced.
    private var dataArrayList : ArrayList<ItemList> = ArrayList()
    private lateinit var clockOutBottomSheet : BottomSheetDialog
    private lateinit var closeButton : ImageView
    private lateinit var clockOutButton : Button

    private lateinit var recycler_view_tanker : RecyclerView
    private lateinit var recyclerViewAdapterTanker: CheckListRecyclerViewAdapter

    internal lateinit var activity: Activity
    internal lateinit var context: Context
    lateinit var fm: FragmentManager
    lateinit var handlerApi: HandlerApi
    lateinit var handlerDatabase: HandlerDatabase
    lateinit var handlerPhoto: HandlerPhoto
    lateinit var handlerFiles: HandlerFiles
    private lateinit var bottomSheetBehavior : BottomSheetBehavior<FrameLayout>
    private lateinit var loadingFrame : FrameLayout
    // Holds the 1-based number of the first unanswered item, written by checklistValidation for
    // the error toast; it stays 0 until a validation fails.
    var itemNotVaid = 0
    private lateinit var cameraActivityLauncherTanker: ActivityResultLauncher<Intent>
    private lateinit var tankerPhotoList : ArrayList<Photo>
    // Holds the content URI of the temporary camera file; takeTankerPhoto sets it before launching
    // the camera, and the result callback reads it, so a capture must have been started first.
    private lateinit var tankerimageUri : Uri
    // Holds the row whose photo button was pressed last; the row adapter sets it before calling
    // takeTankerPhoto, and saveTankerImage uses it to pick the row that receives the photo.
    var currentIndex : Int = 0
    // Stays empty until retrieveUserInfo finds a logged-in user row; it is sent with both
    // requests, together with sessionToken.
    private var userID = ""
    private var sessionToken = ""

    private lateinit var vehicleList : MutableList<String>
    private var selectedVehicle = ""
    private var selectedPhoto = ""

    private var spinner : Spinner? = null
    private var photoContainer1: LinearLayout? = null
    private var photoContainer2: LinearLayout? = null
    private var checkBox1: CheckBox? = null
    private var checkBox2: CheckBox? = null

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        clockOutBottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        activity = requireActivity()
        context = requireContext()
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(R.layout.clock_out_bottom_sheet,null)
        clockOutBottomSheet.setContentView(view)

        fm = (activity as FragmentActivity).supportFragmentManager
        handlerApi = HandlerApi(context,activity)
        handlerDatabase = HandlerDatabase(context)
        handlerPhoto = HandlerPhoto(context,activity)
        handlerFiles = HandlerFiles(context,activity)
        // The sheet opens expanded and cannot be dragged down, so the close button hides it
        // explicitly; maxHeight is the screen height plus 40 pixels, so the sheet is not capped
        // below full screen.
        bottomSheetBehavior = clockOutBottomSheet.behavior
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.isDraggable = false
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        closeButton = view.findViewById(R.id.close)
        clockOutButton = view.findViewById(R.id.submit_clock_out)
        loadingFrame = view.findViewById(R.id.loading)
        recycler_view_tanker = view.findViewById(R.id.recycler_view_tanker)

        // Both lists are recreated before the adapter is constructed, so the adapter receives this
        // exact list instance.
        dataArrayList = ArrayList()
        tankerPhotoList = ArrayList()

        // On RESULT_OK the image the camera wrote to tankerimageUri is encoded into the current
        // row; on cancel the host activity's result is set to RESULT_OK and no photo is added.
        cameraActivityLauncherTanker = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                saveTankerImage(tankerimageUri)
            } else if (result.resultCode == Activity.RESULT_CANCELED) {
                requireActivity().setResult(Activity.RESULT_OK)
            }
        }
        recyclerViewAdapterTanker = CheckListRecyclerViewAdapter(context,activity,dataArrayList,this)
        recycler_view_tanker.layoutManager = LinearLayoutManager(context)
        recycler_view_tanker.adapter = recyclerViewAdapterTanker

        // Validation stops at the first unanswered item. For example, with items 1 and 3 answered
        // and item 2 not, the toast names Item 2 and nothing is sent.
        clockOutButton.setOnClickListener {
            if(checklistValidation()) {
                submitClockOut()
            } else {
                Toast.makeText(context, "Please make sure all checklist is check.(Item $itemNotVaid)", Toast.LENGTH_SHORT).show()
            }
        }

        closeButton.setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        vehicleList = mutableListOf()
        // Order matters: retrieveUserInfo runs synchronously first, so userID and sessionToken are
        // set before retrieveChecklist builds its request; vehicles are read before the checklist
        // is fetched.
        retrieveUserInfo()
        retrieveVehicleInfo()
        retrieveChecklist()

        return clockOutBottomSheet
    }
    // Re-expands the sheet each time the fragment starts, then tells the caller that the sheet is
    // showing.
    override fun onStart() {
        super.onStart()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        onReadyCallback()
    }

    // Returns true only when every row has isChecked set; the N/A radio also sets isChecked, so an
    // N/A answer passes. An empty checklist returns true. The return inside forEachIndexed leaves
    // the whole function at the first failing row, after storing its 1-based number in
    // itemNotVaid.
    private fun checklistValidation() : Boolean {
        var valid = true
        dataArrayList.forEachIndexed { index, item ->
            if(!item.isChecked) {
                valid = false
            }
            if(!valid) {
                itemNotVaid = index + 1
                return valid
            }
        }
        return valid
    }

    // Returns false at the first row that is answered but has no captured photo; unanswered rows
    // and rows that have photos pass.
    private fun checklistValidation2() : Boolean {
        var valid = true
        dataArrayList.forEachIndexed { index, item ->
            if(item.isChecked && item.photoArrayList.isEmpty()) {
                valid = false
            }
            if(!valid) {
                return valid
            }
        }
        return valid
    }

    // Reads the first row of the local user table. Only when IS_LOGIN is YES are the user id and
    // session token taken; otherwise the user is sent to ActivityLogin in a fresh task, and this
    // activity is finished.
    private fun retrieveUserInfo() {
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
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    activity.finish()
                }
            }
        }
        cursor.close()
    }
    // Collects VEHICLE_NO from every row of the local vehicle table into vehicleList, in cursor
    // order.
    private fun retrieveVehicleInfo() {
        val cursor = handlerDatabase.getAllData("vehicle")
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Log.d("vehicle", "VEHICLE_NO: ${cursor.getString(cursor.getColumnIndex("VEHICLE_NO"))}")
                    vehicleList.add(cursor.getString(cursor.getColumnIndex("VEHICLE_NO")))
                } while (cursor.moveToNext())
            }
        }
        cursor.close()
    }
    // Fetches the current user's checklist on an IO coroutine. httpPostJson returns an array whose
    // first element is NO when the connection fails and whose second element is the response body.
    // A usable body has session.status set to YES and a response array of objects with id, name
    // and images, and each object becomes an ItemList. Any other status shows session.message, and
    // a JSON error shows the generic connection-failure text.
    private fun retrieveChecklist() {
        loadingFrame.visibility = View.VISIBLE
        val urlStr: String = resources.getString(R.string.url_main) + resources.getString(R.string.url_api) + resources.getString(R.string.url_api_version) + "retrieve_checklist.php"
        Log.d("Retrieve Data", "URL: $urlStr")
        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)

        // The session token is kept out of the log
        val loggedPostData = JSONObject(postData.toString())
        loggedPostData.remove("session_token")
        Log.d("post data", "$loggedPostData")
        // The request and parsing run off the main thread; each view change is posted back with
        // runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called")
            val result = handlerApi.httpPostJson(urlStr,postData)
            var message = ""
            var valid = true
            if(result[0] == "NO") {
                message = activity.getString(R.string.server_connect_fail)
                valid = false
            }
            if(valid) {
                val contentStr = result[1]
                Log.d("JSON", "JSON: $contentStr")
                try {
                    val jsonObject = JSONObject(contentStr)
                    val statusObject = jsonObject.getJSONObject("session")
                    val statusReq = statusObject.getString("status")

                    if (statusReq == "YES") {
                        val photoDisplayArray = jsonObject.getJSONArray("response")
                        for (i in 0 until photoDisplayArray.length()) {
                            val tempObject = photoDisplayArray.getJSONObject(i)
                            val checklistID = tempObject.getString("id")
                            val itemName = tempObject.getString("name")
                            val item = ItemList(checklistID,itemName)
                            val displayPhotoJSONArray = tempObject.getJSONArray("images")
                            for (j in 0 until displayPhotoJSONArray.length()) {
                                Log.d("IMAGE", j.toString())
                                val imageStr = displayPhotoJSONArray.getString(j)
                                // Each reference photo takes its item's name; the string is the
                                // base64 image that PhotoRecyclerViewAdapter later decodes into a
                                // thumbnail.
                                val itemPhoto = Photo(item.name,imageStr)
                                item.displayPhotoArrayList.add(itemPhoto)
                            }
                            dataArrayList.add(item)
                        }
                        activity.runOnUiThread {
                            // Rows are appended in server order while the list is parsed, so the
                            // whole list is refreshed once at the end.
                            recyclerViewAdapterTanker.notifyDataSetChanged()
                        }
                    } else {
                        message = statusObject.getString("message")
                        valid = false
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = activity.getString(R.string.server_connect_fail)
                    valid = false
                }
            }
            if(!valid) {
                Log.d("Status", "Failed Login")

                activity.runOnUiThread {
                    loadingFrame.visibility = View.GONE
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }

            } else {
                activity.runOnUiThread {
                    loadingFrame.visibility = View.GONE
                }

            }
        }
    }
    // Serialises every checklist row, with its answer flags and all its captured photos as base64,
    // and posts it to clock_out.php. The response status is read from status.status, not
    // session.status as in retrieveChecklist. On YES the host activity is cast to ActivityMain to
    // stop the location service, so this sheet must be shown from ActivityMain; a new ActivityMain
    // is then started and the current one finished.
    private fun submitClockOut() {
        loadingFrame.visibility = View.VISIBLE
        val urlStr: String = resources.getString(R.string.url_main) + resources.getString(R.string.url_api) + resources.getString(R.string.url_api_version) + "clock_out.php"
        Log.d("ClOCK IN TEST", "URL: $urlStr")
        val checkListArray = JSONArray()
        for (photo in tankerPhotoList) {
        }
        for (checkItem in dataArrayList) {
            val itemObject = JSONObject()
            val documentPhotoBase64Array = JSONArray()
            checkItem.photoArrayList.forEach { photo ->
                documentPhotoBase64Array.put(photo.base64)
            }
            // is_NA tells the two answers apart, because is_checked is true for both: Checked is
            // sent as is_checked true and is_NA false, N/A as true and true, and an unanswered row
            // as false and false.
            itemObject.put("checklist_id",checkItem.checklist_id)
            itemObject.put("name",checkItem.name)
            itemObject.put("is_checked",checkItem.isChecked)
            itemObject.put("is_NA",checkItem.isNA)
            itemObject.put("photo_array",documentPhotoBase64Array)
            checkListArray.put(itemObject)
        }


        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)
        postData.put("check_list_array", checkListArray)

        // The session token is kept out of the log
        val loggedPostData = JSONObject(postData.toString())
        loggedPostData.remove("session_token")
        Log.d("post data", "$loggedPostData")
        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called")
            val result = handlerApi.httpPostJson(urlStr,postData)
            var message = ""
            var valid = true
            // A connection failure skips parsing and goes straight to the error toast with the
            // generic message.
            if(result[0] == "NO") {
                message = activity.getString(R.string.server_connect_fail)
                valid = false
            }
            if(valid) {
                val contentStr = result[1]
                Log.d("JSON", "JSON: $contentStr")
                try {
                    val jsonObject = JSONObject(contentStr)
                    val statusObject = jsonObject.getJSONObject("status")
                    val statusReq = statusObject.getString("status")
                    if (statusReq == "YES") {
                        val databaseFeed = ContentValues()

                        // The success steps touch views and start activities, so they are posted
                        // to the UI thread.
                        activity.runOnUiThread {
                            loadingFrame.visibility = View.GONE
                            Toast.makeText(context,"Clock out successful", Toast.LENGTH_SHORT).show()
                            (activity as ActivityMain).stopLocationService()
                            val intent = Intent(activity, ActivityMain::class.java)
                            activity.startActivity(intent)
                            activity.finish()

                        }

                    } else {
                        message = statusObject.getString("message")
                        valid = false
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = activity.getString(R.string.server_connect_fail)
                    valid = false
                }
            }
            // After a success valid stays true, so the else branch also posts a second hide of the
            // loading frame.
            if(!valid) {
                Log.d("Status", "Failed Login")

                activity.runOnUiThread {
                    loadingFrame.visibility = View.GONE
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }

            } else {
                activity.runOnUiThread {
                    loadingFrame.visibility = View.GONE
                }

            }
        }
    }

    // name labels the image and base64 holds the encoded image. toString keeps only the first 10
    // characters of base64, so logging the row list, as saveTankerImage does, does not print whole
    // images. As a data class, Photo compares equal on name and base64, which deletePhoto relies
    // on.
    data class Photo(var name: String = "", var base64: String = ""): Serializable {
        override fun toString(): String {
            val shortenedBase64 = base64.take(10)
            return "Photo(name=$name, base64=$shortenedBase64)"
        }
    }

    // isChecked is true for either answer, and isNA says which one was picked.
    // displayPhotoArrayList holds the reference images from the server, shown read-only, while
    // photoArrayList holds the driver's captures, which can be deleted and are submitted.
    class ItemList(
        var checklist_id: String,
        var name : String,
        var isChecked : Boolean = false,
        var isNA : Boolean = false,
        var displayPhotoArrayList: ArrayList<Photo> = ArrayList(),
        var photoArrayList: ArrayList<Photo> = ArrayList())
    {

    }
    // Renders one row per checklist item, with two radio buttons, a camera button and two photo
    // grids; the answers are written straight into the ItemList objects of the list it was given.
    class CheckListRecyclerViewAdapter(var context: Context,
                                       var activity: Activity,
                                       private val checkList: ArrayList<ItemList>,
                                       val parentFragment: BottomFragmentClockOut,) :
        RecyclerView.Adapter<CheckListRecyclerViewAdapter.ViewHolder>() {
        private lateinit var tankerPhotoList : ArrayList<Photo>
        private lateinit var recyclerViewAdapterTanker: PhotoRecyclerViewAdapter
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val checklist_name: TextView = itemView.findViewById(R.id.checklist_name)
            val takePhotoBtn: FloatingActionButton = itemView.findViewById(R.id.take_photo_btn)
            val radioGroup: RadioGroup = itemView.findViewById(R.id.radioGroup)
            val radioButtonChecked: RadioButton = itemView.findViewById(R.id.radio_button_checked)
            val radioButtonNA: RadioButton = itemView.findViewById(R.id.radio_button_NA)
            val photoRecyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view_photo_tanker)
            val displayPhotoRecyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view_display_photo_tanker)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater.inflate(R.layout.checklist_list, parent, false))
        }
        /**
         * Rows are recycled, so each bind resets the radio group and restores the answer from the
         * item, not from the reused view.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val currentItem = checkList[position]
            holder.checklist_name.text = "${position + 1}. ${currentItem.name}"

            // Reset RadioGroup state without triggering the listener
            holder.radioGroup.setOnCheckedChangeListener(null)
            holder.radioGroup.clearCheck()

            // Apply the listener again after resetting the state
            holder.radioGroup.setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.radio_button_NA -> {
                        currentItem.isChecked = true
                        currentItem.isNA = true
                        Log.d("N/A : ", "YES")
                    }
                    R.id.radio_button_checked -> {
                        currentItem.isChecked = true
                        currentItem.isNA = false
                        Log.d("checked : ", "YES")
                    }
                }
            }

            // Set initial RadioGroup state based on the item list. An N/A item restores only N/A,
            // since restoring Checked would fire the listener and clear isNA.
            if (currentItem.isChecked && !currentItem.isNA) {
                holder.radioButtonChecked.isChecked = currentItem.isChecked
            }
            if (currentItem.isNA) {
                holder.radioButtonNA.isChecked = currentItem.isNA
            }

            // position is captured at bind time; saveTankerImage refreshes the whole list after
            // each capture, so every row is rebound and its stored index matches dataArrayList.
            holder.takePhotoBtn.setOnClickListener {
                parentFragment.currentIndex = position
                parentFragment.takeTankerPhoto()
            }
            tankerPhotoList = ArrayList()
            // The editable grid shares the item's own photoArrayList, so deletions made in it
            // change what submitClockOut sends; the second grid shows the server reference photos
            // with deletion turned off.
            recyclerViewAdapterTanker = PhotoRecyclerViewAdapter(activity,activity,currentItem.photoArrayList,true)

            holder.photoRecyclerView.layoutManager = GridLayoutManager(context, 2)
            holder.photoRecyclerView.adapter = recyclerViewAdapterTanker

            recyclerViewAdapterTanker = PhotoRecyclerViewAdapter(activity,activity,currentItem.displayPhotoArrayList,false)

            holder.displayPhotoRecyclerView.layoutManager = GridLayoutManager(context, 2)
            holder.displayPhotoRecyclerView.adapter = recyclerViewAdapterTanker
        }
        override fun getItemCount(): Int {
            return checkList.size
        }
    }

    // Shows base64 photos as thumbnails and edits the list it was given directly; deleteEnable
    // turns on long-press deletion.
    class PhotoRecyclerViewAdapter(var context: Context,
                                   var activity: Activity,
                                   var dataSet: ArrayList<Photo>,
                                   var deleteEnable: Boolean) :
        RecyclerView.Adapter<PhotoRecyclerViewAdapter.ViewHolder>() {
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var imageView: ImageView = view.findViewById(R.id.image_thumbnail)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater.inflate(R.layout.list_photo, parent, false))
        }
        /**
         * Each bind decodes the full base64 string and builds a thumbnail from it; a tap opens
         * ActivityPhoto with the full string under the ImageString extra. When decoding returns
         * null, no image or listener is set on the holder.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val handlerPhoto = HandlerPhoto(context, activity)
            val photo = dataSet[position]
            val imageStr = photo.base64
            val imageBitmap = handlerPhoto.convertStringToBitmap(imageStr)
            if (imageBitmap != null) {
                val thumbnailBitmap = handlerPhoto.generateThumbnail(imageBitmap)
                holder.imageView.setImageBitmap(thumbnailBitmap)
                holder.imageView.setOnClickListener {
                    val intent = Intent(context, ActivityPhoto::class.java)
                    intent.putExtra("ImageString", imageStr)
                    activity.startActivity(intent)
                }
                if (deleteEnable) {
                    // Long press asks for confirmation before removing the photo
                    holder.imageView.setOnLongClickListener {
                        val warning = DialogWarning("Are you sure you want to delete this photo?", "YES", "NO") { dialog, _ ->
                            deletePhoto(photo, holder.bindingAdapterPosition)
                            dialog.dismiss()
                        }
                        warning.show((activity as FragmentActivity).supportFragmentManager, "dialog_generic")
                        true
                    }
                }
            }
        }
        /**
         * Appends to the shared list and reports the insertion at the new last index.
         */
        fun addPhoto(photo: Photo) {
            dataSet.add(photo)
            notifyItemInserted(itemCount - 1)
        }
        /**
         * Removes the first element equal to photo, with equality comparing both name and base64,
         * then reports the removal at the given position.
         */
        private fun deletePhoto(photo: Photo, position: Int) {
            dataSet.remove(photo)
            notifyItemRemoved(position)
        }
        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    // Prepares an empty tanker.jpg in internal storage, exposes it through the FileProvider
    // authority taken from resources and asks the camera app to write the full-size capture there.
    // Every capture reuses the same file name, so only one capture can be pending at a time.
    fun takeTankerPhoto() {
        val captureImage = File(context.filesDir,"tanker.jpg")
        if (captureImage.exists()) {
            captureImage.delete()
        }
        captureImage.createNewFile()
        tankerimageUri = FileProvider.getUriForFile(context, getString(R.string.file_provider), captureImage)

        val openCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        openCamera.putExtra(MediaStore.EXTRA_OUTPUT, tankerimageUri)
        cameraActivityLauncherTanker.launch(openCamera)

    }


    // Runs from the camera result callback. handlerPhoto rotates and compresses the captured file,
    // the bitmap is encoded to base64 and appended to the row at currentIndex, and Calendar's
    // toString is used as the photo name. The checklist adapter is then refreshed so that row is
    // rebound with its new photo, and the temporary file is deleted.
    private fun saveTankerImage(imageUri: Uri) {
        val stampBitmap = handlerPhoto.rotateImage(imageUri)
        val compressedBitmap = handlerPhoto.compressImage(stampBitmap)

        val base64Str = handlerPhoto.convertBitmapToString(compressedBitmap)
        val filename = Calendar.getInstance().toString()
        val photo = Photo(filename,base64Str)
        dataArrayList[currentIndex].photoArrayList.add(photo)
        Log.d("Array Data", "${dataArrayList.toString()}")
        recyclerViewAdapterTanker.notifyDataSetChanged()

        val captureImage = File(requireContext().filesDir,"tanker.jpg")
        if (captureImage.exists()) {
            captureImage.delete()
        }
    }
}

/*
 * Shows a non-draggable bottom sheet where a driver answers a server-supplied checklist before
 * clocking in. When the dialog is created, it reads the logged-in user and the vehicle numbers
 * from the local database, then fetches the checklist on a background coroutine into
 * dataArrayList. The row adapter writes each Checked or N/A choice straight into those shared
 * ItemList objects. A row's photo button stores the row index in currentIndex before the camera
 * opens, and the camera result appends the encoded picture to that item. Submitting first checks
 * that every item has a choice, then posts all items with their photos and, on success, restarts
 * ActivityMain.
 */
package my.com.welnerel.driverapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.SparseBooleanArray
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
 * onReadyCallback runs on every onStart, after the sheet has been forced to the expanded state.
 */
class BottomFragmentClockInv3(val onReadyCallback: () -> Unit) : BottomSheetDialogFragment() {

    /**
     * Taken from the dialog in onCreateDialog and used to expand the sheet and, on close, to hide
     * it.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    private lateinit var clockInBottomSheet: BottomSheetDialog
    /**
     * context and activity are assigned at the start of onCreateDialog, so reading them before
     * that throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    lateinit var handlerDatabase: HandlerDatabase
    internal lateinit var activity: Activity
    lateinit var fm: FragmentManager
    lateinit var handlerApi: HandlerApi
    lateinit var handlerPhoto: HandlerPhoto
    lateinit var handlerFiles: HandlerFiles
    /**
     * Outer adapter with one row per checklist item; it is bound to the same ArrayList object as
     * dataArrayList.
     */
    private lateinit var recyclerViewAdapterTanker: CheckListRecyclerViewAdapter
    private lateinit var tankerPhotoList: ArrayList<Photo>
    private var checkBox1: CheckBox? = null
    private var checkBox2: CheckBox? = null
    private var photoContainer1: LinearLayout? = null
    private var photoContainer2: LinearLayout? = null
    private var spinner: Spinner? = null
    private lateinit var recycler_view_tanker: RecyclerView
    /**
     * Registered in onCreateDialog and launched by takeTankerPhoto; an OK result hands
     * tankerimageUri to saveTankerImage.
     */
    private lateinit var cameraActivityLauncherTanker: ActivityResultLauncher<Intent>
    /**
     * Set by takeTankerPhoto just before the camera launches and read back in the launcher
     * callback, so the two must run in that order.
     */
    private lateinit var tankerimageUri: Uri

    /**
     * Receives the VEHICLE_NO of every row in the vehicle table, duplicates included.
     */
    private lateinit var vehicleList: MutableList<String>
    private lateinit var loadingFrame: FrameLayout
    private lateinit var closeButton: ImageView
    private lateinit var clockInButton: Button
    /**
     * Shared by reference with recyclerViewAdapterTanker; retrieveChecklist appends to it, and
     * saveTankerImage and submitClockIn read it by index.
     */
    private var dataArrayList: ArrayList<ItemList> = arrayListOf()
    /**
     * userID and sessionToken stay empty until retrieveUserInfo finds a logged-in user row, and
     * both are sent in every request.
     */
    private var userID = ""
    private var sessionToken = ""
    private var selectedVehicle = ""
    private var selectedPhoto = ""
    /**
     * Adapter position of the row whose camera button was tapped last; saveTankerImage uses it to
     * index dataArrayList.
     */
    var currentIndex = 0
    /**
     * 1-based number of the first unanswered item, written by checklistValidation and shown in the
     * toast.
     */
    var itemNotVaid = 0


    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // BottomSheetDialogFragment's base dialog is a BottomSheetDialog, which makes the cast
        // hold and gives access to its behavior.
        clockInBottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        activity = requireActivity()
        context = requireContext()
        val layoutInflater = requireActivity().layoutInflater
        // Inflated with no parent because setContentView on the dialog supplies the container.
        val view = layoutInflater.inflate(R.layout.clock_in_bottom_sheet_v3, null)
        clockInBottomSheet.setContentView(view)


        fm = (activity as FragmentActivity).supportFragmentManager
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerPhoto = HandlerPhoto(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        bottomSheetBehavior = clockInBottomSheet.behavior
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.isDraggable = false
        // The cap is the screen height plus 40 px, for example 2400 gives 2440, so the sheet is
        // never limited below full screen.
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO


        loadingFrame = view.findViewById(R.id.loading)
        closeButton = view.findViewById(R.id.close)
        clockInButton = view.findViewById(R.id.submit_clock_in)
        // Option labels passed to the row adapter.
        val items = listOf("Checked", "N/A")



        recycler_view_tanker = view.findViewById(R.id.recycler_view_tanker)

        // Assigned before the adapter is built so the adapter and this fragment hold the same
        // list; assigning a new list later would leave the adapter showing the old one.
        dataArrayList = arrayListOf()
        tankerPhotoList = arrayListOf()

        // Activity result launchers must be registered before the fragment reaches STARTED, and
        // onCreateDialog runs before onStart.
        cameraActivityLauncherTanker = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                saveTankerImage(tankerimageUri)
            } else if (result.resultCode == Activity.RESULT_CANCELED) {
                // A cancelled capture adds no photo; it only sets the host activity's result.
                requireActivity().setResult(Activity.RESULT_OK)
            }
        }


        recyclerViewAdapterTanker =
            CheckListRecyclerViewAdapter(context, activity, dataArrayList, items, this)
        recycler_view_tanker.layoutManager = LinearLayoutManager(context)
        recycler_view_tanker.adapter = recyclerViewAdapterTanker

        // Submission runs only when every item has Checked or N/A chosen; otherwise the toast
        // names the first unanswered item by its number.
        clockInButton.setOnClickListener {
            val validate = checklistValidation()
            if (validate) {
                submitClockIn()
            } else {
                Toast.makeText(context, "Please make sure all checklist is check.(Item $itemNotVaid)", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // BottomSheetDialog cancels itself when its sheet reaches STATE_HIDDEN, so hiding the
        // sheet closes the dialog.
        closeButton.setOnClickListener {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        // Must exist before retrieveVehicleInfo appends to it.
        vehicleList = arrayListOf()
        // Order matters: retrieveChecklist posts userID and sessionToken, so the user row has to
        // be read first. If the user is logged out, the login screen starts, yet the calls below
        // still run.
        retrieveUserInfo()
        retrieveVehicleInfo()
        retrieveChecklist()

        return clockInBottomSheet

    }

    override fun onStart() {
        super.onStart()

        // Expanded again here because the dialog is only shown after onCreateDialog returns.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        // invoke the callback
        onReadyCallback.invoke()
    }


    /**
     * Walks items in order and stops at the first one whose isChecked is false. For example, with
     * three items where item index 1 is unanswered, itemNotVaid becomes 2 and false is returned.
     * An empty list returns true, and a passing check leaves itemNotVaid unchanged.
     */
    private fun checklistValidation(): Boolean {
        var valid = true
        dataArrayList.forEachIndexed { i, checkItem ->
            if (!checkItem.isChecked) {
                valid = false
            }

            if (!valid) {
                itemNotVaid = i+1
                return valid
            }
        }
        return valid
    }

    /**
     * Returns false at the first item that has an option chosen but no captured photo. Unanswered
     * items and an empty list pass.
     */
    private fun checklistValidation2(): Boolean {
        var valid = true
        for (checkItem in dataArrayList) {
            if (checkItem.isChecked) {
                if (checkItem.photoArrayList.isEmpty()) {
                    valid = false
                }
            }
            if (!valid) {
                return valid
            }
        }
        return valid
    }


    /**
     * Only the first row of the user table is read. If IS_LOGIN is not "YES", the login activity
     * starts in a cleared task and the host activity finishes. With no row at all, both fields
     * stay empty.
     */
    private fun retrieveUserInfo() {
        val cursor = handlerDatabase.getAllData("user")
        //move to the first data in cursor
        if (cursor != null && cursor.moveToFirst()) {
            //check if is login or not
            if (cursor.getString(cursor.getColumnIndex("IS_LOGIN")) == "YES") {
                userID = cursor.getString(cursor.getColumnIndex("USERID"))
                sessionToken = cursor.getString(cursor.getColumnIndex("SESSION"))
            } else {
                Toast.makeText(context, "You are logged out.", Toast.LENGTH_SHORT).show()
                val intent = Intent(activity, ActivityLogin::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                activity.finish()
            }
        }
        cursor.close()
    }

    /**
     * Appends rather than replaces, so each call adds every VEHICLE_NO again.
     */
    private fun retrieveVehicleInfo() {
        val cursor = handlerDatabase.getAllData("vehicle")
        //collect the vehicle numbers
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Log.d(
                    "vehicle",
                    "VEHICLE_NO: " + cursor.getString(cursor.getColumnIndex("VEHICLE_NO"))
                )
                vehicleList.add(cursor.getString(cursor.getColumnIndex("VEHICLE_NO")))
            } while (cursor.moveToNext())
        }
        cursor.close()

    }

    /**
     * Shows the loading overlay, posts the user's credentials to the checklist endpoint and fills
     * dataArrayList from the reply. The URL is three string resources followed by the script name.
     */
    private fun retrieveChecklist() {
        loadingFrame.visibility = View.VISIBLE
        val urlStr =
            resources.getString(R.string.url_main) + resources.getString(R.string.url_api) + resources.getString(
                R.string.url_api_version
            ) + "retrieve_checklist.php"
        Log.d("Retrieve Data", "URL: $urlStr")

        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)
        // The copy is used only for logging, so removing the token from it leaves postData
        // unchanged.
        val loggedData = JSONObject(postData.toString())
        loggedData.remove("session_token")
        Log.d("post data", loggedData.toString())

        // The request runs on the IO dispatcher inside lifecycleScope, so it is cancelled with the
        // fragment; all view changes are posted back with runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called")
            val result = handlerApi.httpPostJson(urlStr, postData)
            var message: String = ""
            var success = true
            // result[0] equal to "NO" marks a failed connection; otherwise result[1] holds the
            // response body.
            if (result[0] == "NO") {
                success = false
                message = activity.getString(R.string.server_connect_fail)
            }

            if (success) {
                val contentStr = result[1]
                Log.d("JSON", "JSON: $contentStr")

                try {
                    // This expects
                    // {"session":{"status","message"},"response":[{"id","name","images":[...]}]}.
                    // A JSONException is reported like a failed connection.
                    val jsonObject = JSONObject(contentStr)
                    val statusObject = jsonObject.getJSONObject("session")
                    val login = statusObject.getString("status")
                    // Only a "YES" status fills the list; any other status shows the server's own
                    // message.
                    if (login == "YES") {
                        val checklistArray = jsonObject.getJSONArray("response")
                        val length = checklistArray.length()
                        for (i in 0 until length) {
                            val tempObject = checklistArray.getJSONObject(i)
                            val id = tempObject.getString("id")
                            val name = tempObject.getString("name")
                            // Each item starts unanswered, and its image strings become read-only
                            // display photos named after the item.
                            val item = ItemList(id, name, false)
                            val displayPhotoJSONArray = tempObject.getJSONArray("images")
                            val length = displayPhotoJSONArray.length()
                            for (j in 0 until length) {
                                Log.d("IMAGE", j.toString())
                                val imageStr = displayPhotoJSONArray.getString(j)
                                item.displayPhotoArrayList.add(Photo(item.name, imageStr))
                            }
                            // Items are added on the IO thread, and the adapter is notified
                            // afterwards on the UI thread.
                            dataArrayList.add(item)
                        }
                        activity.runOnUiThread {
                            loadingFrame.visibility = View.GONE
                            recyclerViewAdapterTanker.notifyDataSetChanged()
                        }
                    } else {
                        success = false
                        message = statusObject.getString("message")

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    success = false
                    message = activity.getString(R.string.server_connect_fail)
                }

            }
            // Both branches hide the loading overlay; on failure the collected message is shown as
            // a toast.
            if (!success) {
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

    /**
     * Sends one object per item with its id, name, both flags and the base64 of the photos the
     * driver captured. Server display photos are not sent.
     */
    private fun submitClockIn() {
        loadingFrame.visibility = View.VISIBLE
        val urlStr =
            resources.getString(R.string.url_main) + resources.getString(R.string.url_api) + resources.getString(
                R.string.url_api_version
            ) + "clock_in.php"
        Log.d("ClOCK IN TEST", "URL: $urlStr")

        var checkListArray = JSONArray()

        for (tankerImage in tankerPhotoList) {
        }

        for (checkItem in dataArrayList) {
            val jsonObject = JSONObject();

            val documentPhotoBase64Array = JSONArray();
            for (data in checkItem.photoArrayList) {
                documentPhotoBase64Array.put(data.base64)
            }

            Log.d("is_checked", checkItem.isChecked.toString())
            Log.d("is_NA", checkItem.isNA.toString())
            jsonObject.put("checklist_id", checkItem.checklist_id)
            jsonObject.put("name", checkItem.name)
            jsonObject.put("is_checked", checkItem.isChecked)
            jsonObject.put("is_NA", checkItem.isNA)
            jsonObject.put("photo_array", documentPhotoBase64Array)
            checkListArray.put(jsonObject)

        }


        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)
        postData.put("check_list_array", checkListArray)
        val loggedData = JSONObject(postData.toString())
        loggedData.remove("session_token")
        Log.d("post data", loggedData.toString())


        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called")
            val result = handlerApi.httpPostJson(urlStr, postData)
            var message: String = ""
            var success = true
            if (result[0] == "NO") {
                success = false
                message = activity.getString(R.string.server_connect_fail)
            }

            if (success) {
                val contentStr = result[1]
                Log.d("JSON", "JSON: $contentStr")

                try {
                    val jsonObject = JSONObject(contentStr)
                    // This endpoint's reply is read from a "status" object, which holds its own
                    // "status" and "message" fields.
                    val statusObject = jsonObject.getJSONObject("status")
                    val login = statusObject.getString("status")
                    if (login == "YES") {
                        // On success, the host is cast to ActivityMain, so this sheet must be
                        // shown from ActivityMain. It starts the location service, opens a new
                        // ActivityMain and finishes the current one.
                        activity.runOnUiThread {
                            loadingFrame.visibility = View.GONE
                            Toast.makeText(context, "Clock in successful", Toast.LENGTH_SHORT)
                                .show()
                            (activity as ActivityMain).startLocationService()
                            val intent =
                                Intent(activity, ActivityMain::class.java)
                            activity.startActivity(intent)
                            activity.finish()
                        }


                    } else {
                        success = false
                        message = statusObject.getString("message")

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

    /**
     * Binds each ItemList to a row with a radio group and two photo grids. Choices are written
     * into the item itself, and photo capture goes through parentFragment.
     */
    class CheckListRecyclerViewAdapter(
        var context: Context,
        var activity: Activity,
        private val checkList: ArrayList<ItemList>,
        private val items: List<String>,
        val parentFragment: BottomFragmentClockInv3
    ) :
        RecyclerView.Adapter<CheckListRecyclerViewAdapter.ViewHolder>() {
        private lateinit var recyclerViewAdapterTanker: PhotoRecyclerViewAdapter
        private lateinit var tankerPhotoList: ArrayList<Photo>

        private val checkedStates = SparseBooleanArray()


        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val checklist_name: TextView = itemView.findViewById(R.id.checklist_name)
            val takePhotoBtn: FloatingActionButton = itemView.findViewById(R.id.take_photo_btn)
            val radioGroup: RadioGroup = itemView.findViewById(R.id.radioGroup)
            val radioButtonChecked: RadioButton = itemView.findViewById(R.id.radio_button_checked)
            val radioButtonNA: RadioButton = itemView.findViewById(R.id.radio_button_NA)
            val photoRecyclerView: RecyclerView =
                itemView.findViewById(R.id.recycler_view_photo_tanker)
            val displayPhotoRecyclerView: RecyclerView =
                itemView.findViewById(R.id.recycler_view_display_photo_tanker)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.checklist_list, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val currentItem = checkList[position]
            // Numbered from 1, matching the item number in the validation toast.
            holder.checklist_name.text = "${(position + 1)}. ${currentItem.name}"

            // The old listener belongs to the item previously bound to this recycled view, so it
            // is detached before clearCheck resets the selection.
            holder.radioGroup.setOnCheckedChangeListener(null)
            holder.radioGroup.clearCheck()

            // Both options set isChecked, which means "an option was chosen"; isNA tells them
            // apart. The -1 id that clearCheck sends matches neither branch.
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

            // Restores the stored choice; setting it fires the new listener, which writes the same
            // values back.
            if (currentItem.isChecked && !currentItem.isNA) {
                holder.radioButtonChecked.isChecked = currentItem.isChecked
            }

            if (currentItem.isNA) {
                holder.radioButtonNA.isChecked = currentItem.isNA
            }

            // The bind-time position equals the item's index in dataArrayList because both
            // adapters use the same list.
            holder.takePhotoBtn.setOnClickListener() {
                parentFragment.currentIndex = position
                parentFragment.takeTankerPhoto()
            }

            // Two grids per row: the driver's own photos, which can be deleted, and the server's
            // display photos, which cannot. Each grid adapter wraps the item's list directly, so
            // changes to that list show up on the next rebind.
            tankerPhotoList = arrayListOf()
            recyclerViewAdapterTanker =
                PhotoRecyclerViewAdapter(activity, activity, currentItem.photoArrayList, true)
            // Both grids use two columns.
            holder.photoRecyclerView.layoutManager = GridLayoutManager(context, 2)
            holder.photoRecyclerView.adapter = recyclerViewAdapterTanker

            recyclerViewAdapterTanker =
                PhotoRecyclerViewAdapter(activity, activity, currentItem.displayPhotoArrayList, false)
            holder.displayPhotoRecyclerView.layoutManager = GridLayoutManager(context, 2)
            holder.displayPhotoRecyclerView.adapter = recyclerViewAdapterTanker

        }

        override fun getItemCount(): Int {
            return checkList.size
        }
    }

    /**
     * Shows base64 photos as thumbnails. A tap opens ActivityPhoto with the full string, and when
     * deleteEnable is set, a long press asks before removing the photo.
     */
    class PhotoRecyclerViewAdapter(
        var context: Context,
        var activity: Activity,
        var dataSet: ArrayList<Photo>,
        var deleteEnable: Boolean
    ) :
        RecyclerView.Adapter<PhotoRecyclerViewAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var imageView: ImageView;

            init {
                imageView = view.findViewById(R.id.image_thumbnail)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Create a new view, which defines the UI of the list item
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_photo, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {


            // A new HandlerPhoto is made for every bind.
            val handlerPhoto = HandlerPhoto(context, activity)

            val photo = dataSet[position]
            val imageStr = photo.base64

            val imageBitmap = handlerPhoto.convertStringToBitmap(imageStr)
            // If decoding fails, no image or listeners are set on the holder.
            if (imageBitmap != null) {
                val thumbnailBitmap = handlerPhoto.generateThumbnail(imageBitmap)
                holder.imageView.setImageBitmap(thumbnailBitmap)
                holder.imageView.setOnClickListener {
                    val intent = Intent(context, ActivityPhoto::class.java)
                    intent.putExtra("ImageString", imageStr)
                    activity.startActivity(intent)
                }

                if (deleteEnable) {
                    holder.imageView.setOnLongClickListener {
                        val warning = DialogWarning("Are you sure you want to delete this photo?",
                            "YES",
                            "NO",
                            { dialogInterface: DialogInterface, i: Int ->
                                deletePhoto(photo, holder.bindingAdapterPosition)
                                dialogInterface.dismiss()
                            })
                        warning.show((activity as FragmentActivity).supportFragmentManager, "dialog_generic")
                        true
                    }
                }
            }
        }

        /**
         * Appends and then notifies the new last index; for example, a list of size 3 after the
         * add notifies position 2.
         */
        fun addPhoto(photo: Photo) {
            dataSet.add(photo)
            notifyItemInserted(itemCount - 1)
        }

        /**
         * Photo is a data class, so remove drops the first photo with an equal name and base64.
         */
        private fun deletePhoto(photo: Photo, position: Int) {
            dataSet.remove(photo)
            notifyItemRemoved(position);
        }

        override fun getItemCount() = dataSet.size

    }

    /**
     * Every capture reuses one file, tanker.jpg in filesDir, which is deleted and recreated empty
     * first. The camera writes into it through a FileProvider URI whose authority comes from a
     * string resource.
     */
    fun takeTankerPhoto() {
        val captureImage: File = File(context.filesDir, "tanker.jpg")
        if (captureImage.exists()) {
            captureImage.delete()
        }

        captureImage.createNewFile()
        tankerimageUri = FileProvider.getUriForFile(
            context,
            getString(R.string.file_provider),
            captureImage
        )

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tankerimageUri)
        cameraActivityLauncherTanker.launch(intent)
    }

    /**
     * This rotates, compresses and base64-encodes the capture, then appends it to the item at
     * currentIndex. Afterwards tanker.jpg is deleted, so only the string copy remains.
     */
    private fun saveTankerImage(uri: Uri) {

        val imageBitmap = handlerPhoto.rotateImage(uri)

        val compressedImage = handlerPhoto.compressImage(imageBitmap)
        val imageString = handlerPhoto.convertBitmapToString(compressedImage)
        // The Calendar's string form is used as the photo's name.
        val imageName = Calendar.getInstance().toString()

        val photo = Photo(imageName, imageString)

        // Appends to the item that currentIndex points at; notifyDataSetChanged then rebinds every
        // row, giving each a fresh photo adapter over the same lists.
        dataArrayList[currentIndex].photoArrayList.add(photo)
        Log.d("Array Data", dataArrayList.toString())
        recyclerViewAdapterTanker.notifyDataSetChanged()
        val filesDir = requireContext().getFilesDir()
        val captureImage = File(filesDir, "tanker.jpg")
        if (captureImage.exists()) {
            captureImage.delete()
        }


    }

    /**
     * Serializable; toString keeps only the first 10 characters of base64, so logging
     * dataArrayList stays short.
     */
    data class Photo(
        var name: String = "",
        var base64: String = ""
    ) : Serializable {
        override fun toString(): String {
            return "Photo(name=$name, base64=${
                base64.take(
                    10
                )
            })"
        }
    }

    /**
     * Not a data class, so two items compare by identity. displayPhotoArrayList holds the server's
     * reference images and photoArrayList holds the driver's captures, and each instance gets its
     * own default lists.
     */
    class ItemList(
        var checklist_id: String,
        var name: String,
        var isChecked: Boolean = false,
        var isNA: Boolean = false,
        var displayPhotoArrayList: ArrayList<Photo> = arrayListOf<Photo>(),
        var photoArrayList: ArrayList<Photo> = arrayListOf<Photo>()
        )

}

/*
 * A bottom sheet for clocking in: the user takes photos into two groups, ticks two checklist boxes
 * and submits them to the server. Each camera capture writes into one fixed file through a
 * FileProvider URI. The result callback turns that file into a base64 Photo plus a thumbnail card,
 * added to the group that selectedPhoto names. Submitting posts both groups' base64 strings, with
 * the user ID and session token read from the local database, on an IO coroutine and reports back
 * on the UI thread. onCreateDialog must run first, because it sets every lateinit field and
 * registers the camera launcher.
 */
package my.com.welnerel.driverapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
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
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView

import java.io.File
import java.io.Serializable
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
 * Holds the state shared between onCreateDialog, the camera callback and submitClockIn: the two
 * photo lists, their on-screen containers and the pending capture URI.
 */
class BottomFragmentClockIn : BottomSheetDialogFragment(){
    private lateinit var clockInBottomSheet : BottomSheetDialog
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    /**
     * Assigned in onCreateDialog from requireActivity; the network coroutine and the camera
     * callback use it later to post UI work and to start activities.
     */
    internal lateinit var activity : Activity
    internal lateinit var context : Context
    lateinit var fm: FragmentManager
    /**
     * Filled by retrieveUserInfo only when the stored user is logged in; otherwise it stays "" and
     * is sent as an empty string.
     */
    private var userID = ""
    private var sessionToken = ""
    private var selectedVehicle = ""
    /**
     * Set to "1" or "2" just before each capture; saveTankerImage puts the photo into the first
     * group only for "1" and into the second group for any other value.
     */
    private var selectedPhoto = ""

    private lateinit var spinner: Spinner
    private lateinit var checkBox1: CheckBox
    private lateinit var checkBox2: CheckBox
    private lateinit var takePhotoButton: Button
    private lateinit var takePhotoButton2: Button
    private lateinit var recyclerViewAdapterTanker: PhotoRecyclerViewAdapter
    private lateinit var clockInButton: Button
    private lateinit var closeButton: ImageView
    private lateinit var cameraActivityLauncherTanker: ActivityResultLauncher<Intent>

    private lateinit var photoContainer1: LinearLayout
    private lateinit var photoContainer2: LinearLayout
    private lateinit var tankerPhotoList: ArrayList<Photo>
    private lateinit var tankerPhotoList2: ArrayList<Photo>
    private lateinit var vehicleList : MutableList<String>

    /**
     * Written by takeTankerPhoto and read in the launcher callback, so it always refers to the
     * most recent capture.
     */
    private lateinit var tankerimageUri: Uri
    lateinit var handlerDatabase: HandlerDatabase
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerPhoto :HandlerPhoto
    private lateinit var recycler_view_tanker: RecyclerView
    lateinit var handlerApi : HandlerApi

    override fun getTheme() = R.style.BottomSheetDialogTheme
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog comes from the superclass, so getTheme's style applies; setContentView then
        // replaces its content with the inflated layout.
        clockInBottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        activity = requireActivity()
        context = requireContext()
        val view = requireActivity().layoutInflater.inflate(R.layout.clock_in_bottom_sheet, null)
        clockInBottomSheet.setContentView(view)
        fm = (activity as FragmentActivity).supportFragmentManager
        handlerApi = HandlerApi(context, activity)

        handlerDatabase = HandlerDatabase(context)
        handlerPhoto = HandlerPhoto(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        bottomSheetBehavior = clockInBottomSheet.behavior
        // The sheet opens fully expanded and cannot be dragged, so it closes only through the
        // close button's state change. maxHeight is the screen height plus 40 px, so a 1920 px
        // screen gives 1960.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.isDraggable = false
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        closeButton = view.findViewById(R.id.close)
        clockInButton = view.findViewById(R.id.submit_clock_in)
        takePhotoButton = view.findViewById(R.id.take_photo_btn)
        takePhotoButton2 = view.findViewById(R.id.take_photo_btn_2)
        checkBox1 = view.findViewById(R.id.checkbox1)
        checkBox2 = view.findViewById(R.id.checkbox2)

        // Both lists start empty on every dialog creation; photos are not restored from
        // savedInstanceState.
        tankerPhotoList = arrayListOf()
        tankerPhotoList2 = arrayListOf()
        photoContainer1 = view.findViewById(R.id.photo_container_1)
        photoContainer2 = view.findViewById(R.id.photo_container_2)

        takePhotoButton.setOnClickListener{
            selectedPhoto = "1"
            takeTankerPhoto()
        }

        takePhotoButton2.setOnClickListener{
            selectedPhoto = "2"
            takeTankerPhoto()
        }

        /*--------------------Photo Intent Handler -----------------------*/
        cameraActivityLauncherTanker = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // There are no request codes
                saveTankerImage(tankerimageUri)
            } else if (result.resultCode == Activity.RESULT_CANCELED) {
                // A cancelled capture adds no photo; it only sets the host activity's result code
                // to RESULT_OK.
                requireActivity().setResult(Activity.RESULT_OK)
            }
        }

        clockInButton.setOnClickListener{
            // Both checkboxes must be ticked; otherwise only a toast is shown and no request is
            // made.
            if(checkBox1.isChecked && checkBox2.isChecked) {
                submitClockIn()
            }
            else{
                Toast.makeText(context, "Please make sure all checklist is checked." , Toast.LENGTH_SHORT).show()
            }
        }

        closeButton.setOnClickListener{
            // Hiding through the behavior, rather than calling dismiss, lets the BottomSheetDialog
            // close itself when it reaches STATE_HIDDEN.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        // Must be created before retrieveVehicleInfo, which appends to it.
        vehicleList = arrayListOf()

        // retrieveUserInfo may start the login screen and finish the activity. The dialog is still
        // built and returned in that case.
        retrieveUserInfo()
        retrieveVehicleInfo()

        
        return clockInBottomSheet
    }

    override fun onStart() {
        super.onStart()

        // Re-applied on every start, so the sheet is expanded again after the fragment comes back
        // from the background.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Reads only the first row of the user table. IS_LOGIN "YES" loads the ID and session token;
     * any other value sends the user to ActivityLogin in a fresh task. A null or empty cursor
     * leaves both fields as "".
     */
    private fun retrieveUserInfo(){
        val cursor : Cursor? = handlerDatabase.getAllData("user")

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val is_login = cursor.getString(cursor.getColumnIndex("IS_LOGIN"))
                if(is_login == "YES") {
                    userID =
                        cursor.getString(cursor.getColumnIndex("USERID"))  //Retrieve current User ID
                    sessionToken =
                        cursor.getString(cursor.getColumnIndex("SESSION"))  //Retrieve current session token
                }
                else{
                    Toast.makeText(context, "You are logged out.", Toast.LENGTH_SHORT).show()
                    val intent = Intent(activity, ActivityLogin::class.java)
                    // CLEAR_TASK with NEW_TASK removes every existing activity, so Back cannot
                    // return to this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    activity.finish()
                }
            }
        }

        cursor?.close()
    }

    /**
     * Appends VEHICLE_NO from each row in cursor order. A null cursor or an empty table leaves the
     * list empty.
     */
    private fun retrieveVehicleInfo() {
        val cursor: Cursor? = handlerDatabase.getAllData("vehicle")

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Log.d(
                        "vehicle",
                        "VEHICLE_NO: " + cursor.getString(cursor.getColumnIndex("VEHICLE_NO"))
                    )
                    vehicleList.add(cursor.getString(cursor.getColumnIndex("VEHICLE_NO")))
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
    }

    private fun submitClockIn() {

        // The endpoint is the three URL string resources joined in order, followed by the script
        // name.
        var url = resources.getString(R.string.url_main) +
                resources.getString(R.string.url_api) +
                resources.getString(R.string.url_api_version) +
                "clock_in.php"
        Log.d("ClOCK IN TEST", "URL: $url")
        val fileJsonArray = JSONArray()
        // The base64 strings of both photo lists are sent, the first list's first; the Photo name is
        // not part of the payload.
        for(photo in tankerPhotoList + tankerPhotoList2){
            fileJsonArray.put(photo.base64)
            Log.d("PHOTO", "BASE64:" + photo.base64)
        }

        // The request body is a JSON object with user_id, session_token and document_json, the
        // last holding the array of base64 strings built above.
        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)
        postData.put("document_json", fileJsonArray)
        Log.d("post data", "user_id: $userID")

        // The HTTP call runs on Dispatchers.IO. Every toast and activity change is posted back
        // through runOnUiThread. The job is tied to the fragment's lifecycleScope, so it is
        // cancelled if the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called")

            var postJsonResults: Array<String>?
            var status = true
            var message = ""

            // Element 0 equal to "NO" marks a failed connection. Otherwise element 1 holds the
            // response body.
            postJsonResults = handlerApi.httpPostJson(url, postData)

            if (postJsonResults[0] == "NO")
            {
                status = false
                message = activity.getString(R.string.server_connect_fail)
            }

            var contentStr: String? = null

            if(status)
            {
                contentStr = postJsonResults[1]
                Log.d("JSON", "JSON: $contentStr")

                try {
                    // Expected shape: {"status":{"status":"YES"|other,"message":...}}. Any value
                    // other than "YES" shows the server's message. A malformed body is reported
                    // like a failed connection.
                    val jPost = JSONObject(contentStr)
                    val statusJson = jPost.getJSONObject("status")
                    val jsonStatus = statusJson.getString("status")
                    // On success the toast is shown, ActivityMain is started and the host activity
                    // finishes, all on the UI thread.
                    if (jsonStatus == "YES") {
                        activity.runOnUiThread{
                            Toast.makeText(context, "Clock in successful", Toast.LENGTH_SHORT).show()

                            val intent = Intent(activity, ActivityMain::class.java)
                            activity.startActivity(intent)
                            activity.finish()
                        }
                    } else {
                        status = false
                        // The server's own message replaces the generic connection-failure text in
                        // the toast.
                        message = statusJson.getString("message")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    status = false
                    message = activity.getString(R.string.server_connect_fail)
                }
            }
            // Every failure path, whether connection, a non-YES status or a JSON error, ends here
            // with a single toast of the message gathered above.
            if(!status){
                Log.d("Status", "Failed Login")
                activity.runOnUiThread{
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
            else{

                activity.runOnUiThread{

                }
            }
        }
    }

    /*------------ PHOTO --------------------*/
    private fun takeTankerPhoto(){
        // The same file in filesDir is reused for every capture. Deleting and recreating it gives
        // the camera an empty target, and only one capture can be pending at a time.
        val captureImage = File(context.filesDir,"tanker.jpg")
        if (captureImage.exists()){
            captureImage.delete()
        }
        captureImage.createNewFile()

        // The authority comes from a string resource and must match the FileProvider declared for
        // the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            getString(R.string.file_provider),
            captureImage
        )

        tankerimageUri = uri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With EXTRA_OUTPUT set, the camera writes the full-size image to the URI, and the
        // callback reads it from there rather than from the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tankerimageUri)
        cameraActivityLauncherTanker.launch(intent)

    }

    private fun saveTankerImage(uri: Uri) {
        // The rotated bitmap is compressed for upload, and the thumbnail below is made from the
        // rotated, uncompressed bitmap.
        var imageBitmap = handlerPhoto.rotateImage(uri)
        val compressedBitmap = handlerPhoto.compressImage(imageBitmap)
        val base64String = handlerPhoto.convertBitmapToString(compressedBitmap)
        // Calendar.toString gives a long field dump that serves only as the Photo's name. The name
        // is never sent.
        val currentTime = Calendar.getInstance().toString()
        val photo = Photo(currentTime, base64String)
        Log.d("Test", base64String)

        val cardView = MaterialCardView(context)
        var cardLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Leaves a 16 px gap below each card, so stacked photos stay apart.
        cardLayoutParams.setMargins(0, 0, 0, 16)
        cardView.layoutParams = cardLayoutParams
        cardView.setStrokeColor(ContextCompat.getColor(context, android.R.color.darker_gray))
        cardView.strokeWidth = 1

        // Set rounded corners
        cardView.radius = 4.0f
        cardView.elevation = 0.0f  // Set elevation to 0dp (no elevation)
        cardView.setCardElevation(0.0f)  // Set card elevation to 0dp (no elevation)


        val thumbnailBitmap = handlerPhoto.generateThumbnail(imageBitmap)

        // Create the ImageView and set its properties
        val imageView = ImageView(context)
        imageView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.setImageBitmap(thumbnailBitmap)
        cardView.addView(imageView)

        // The photo's list and its card's container are chosen together, so each list stays in
        // step with what its container shows.
        if(selectedPhoto == "1"){
            tankerPhotoList.add(photo)
            photoContainer1.addView(cardView)
        }
        else{
            tankerPhotoList2.add(photo)
            photoContainer2.addView(cardView)
        }


        // Remove the temporary capture file
        val file: File = File(requireContext().filesDir, "tanker.jpg")
        if(file.exists()){
            file.delete()
        }
    }


    /**
     * As a data class, equality compares both name and base64. toString shows only the first 10
     * base64 characters, so logging a Photo does not print the whole image.
     */
    data class Photo(var name : String = "", var base64: String = ""): Serializable{
        override fun toString(): String {
            return "Photo(name=$name, base64=${base64.take(10)})"
        }
    }


    /**
     * Shows a list of Photos by decoding each one's base64 back into a bitmap. A tap opens the
     * full image, and a long press asks before removing the photo from dataSet.
     */
    class PhotoRecyclerViewAdapter(var context : Context, var activity : Activity, var dataSet: ArrayList<Photo>) :
        RecyclerView.Adapter<PhotoRecyclerViewAdapter.ViewHolder>(){

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var imageView : ImageView = view.findViewById(R.id.image_thumbnail)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoRecyclerViewAdapter.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_photo, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoRecyclerViewAdapter.ViewHolder, position: Int) {
            // A new HandlerPhoto is created on each bind, and it decodes and scales the image on
            // the main thread.
            val handlerPhoto = HandlerPhoto(context, activity)

            val photo = dataSet[position]
            val imageStr = photo.base64
            val bitmap = handlerPhoto.convertStringToBitmap(imageStr)
            // If decoding returns null, the holder gets no image and no listeners, so that item
            // cannot be opened or deleted.
            if(bitmap != null) {
                val thumbnail = handlerPhoto.generateThumbnail(bitmap)
                holder.imageView.setImageBitmap(thumbnail)
                holder.imageView.setOnClickListener {
                    val intent = Intent(context, ActivityPhoto::class.java)
                    // The full base64 string is passed as the extra "ImageString" to
                    // ActivityPhoto.
                    intent.putExtra("ImageString", imageStr)
                    activity.startActivity(intent)
                }
                holder.imageView.setOnLongClickListener{
                    val dialogWarning = DialogWarning("Are you sure you want to delete this photo?", "YES", "NO"){ dialog, _ ->
                        deletePhoto(photo, holder.bindingAdapterPosition)
                        dialog.dismiss()
                    }
                    dialogWarning.show((activity as FragmentActivity).supportFragmentManager, "dialog_generic")
                    true
                }
            }

        }

        fun addPhoto(photo : Photo){
            dataSet.add(photo)
            // After add, itemCount already includes the new item, so with 3 photos the insert is
            // reported at position 2.
            notifyItemInserted(itemCount - 1)
        }

        private fun deletePhoto(photo : Photo, pos : Int){
            // remove drops the first element equal to photo, comparing name and base64, and pos is
            // the holder's current binding position.
            dataSet.remove(photo)
            notifyItemRemoved(pos)
        }

        override fun getItemCount() = dataSet.size
    }
}

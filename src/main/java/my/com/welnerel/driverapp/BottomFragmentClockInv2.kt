/*
 * Shows a bottom sheet where a logged-in driver goes through a checklist fetched from the server,
 * takes photos for each item and submits a clock-in. onCreateDialog builds the sheet and registers
 * the camera launcher. It then reads the user id and session token from the local database and
 * fetches the checklist, which builds one row per item with a photo button and a two-column grid.
 * A photo button records its row index and checklist id, then launches the camera. The result
 * callback rotates, compresses and encodes the image, adds it to the shared photo list and puts a
 * thumbnail in that row's grid. Submitting posts every encoded photo in that list and, on success,
 * opens the main screen.
 */
package my.com.welnerel.driverapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase
import my.com.welnerel.driverapp.classes.HandlerFiles
import my.com.welnerel.driverapp.classes.HandlerPhoto

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BottomFragmentClockInv2 : BottomSheetDialogFragment() {
    /**
     * Set in onCreateDialog from requireActivity and requireContext. The network coroutines use
     * these fields to reach the UI thread and string resources.
     */
    internal lateinit var activity: Activity
    lateinit var fm: FragmentManager
    internal lateinit var context : Context
    lateinit var handlerApi : HandlerApi
    lateinit var handlerDatabase: HandlerDatabase
    lateinit var handlerPhoto : HandlerPhoto
    lateinit var handlerFiles: HandlerFiles
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    private lateinit var cameraActivityLauncherTanker: ActivityResultLauncher<Intent>
    private lateinit var mainLayout : RelativeLayout
    /**
     * Holds one captured image as Base64 text, with a local name that is never sent.
     */
    data class Photo(var name: String = "", var base64: String = "") : Serializable {
        /**
         * Shows only the first ten Base64 characters, so logging the photo map prints a short line
         * instead of whole images.
         */
        override fun toString(): String {
            return "Photo(name=$name, base64=${base64.take(10)})"
        }
    }
    /**
     * Receives every captured photo. Each checklist id in photoListMap points to this same list,
     * so submitClockIn finds all photos here whatever row they came from.
     */
    private lateinit var tankerPhotoList : ArrayList<Photo>
    /**
     * Keyed by checklist row index (0, 1, 2, ...), giving the grid that shows thumbnails for that
     * row.
     */
    private lateinit var gridLayoutMap : HashMap<Int, GridLayout>
    private lateinit var clockInBottomSheet: BottomSheetDialog
    private lateinit var clockInButton : Button
    private lateinit var closeButton : ImageView
    /**
     * Keyed by the numeric checklist id from the server, so id "7" is stored under 7. Every value
     * is tankerPhotoList.
     */
    private lateinit var photoListMap: HashMap<Int, ArrayList<Photo>>
    private var photoContainer2 : LinearLayout?= null
    /**
     * Filled by retrieveUserInfo. If the user table has no row, both stay empty and are posted as
     * empty strings.
     */
    private var userID = ""
    private var sessionToken = ""
    /**
     * Row index and checklist id of the photo button pressed last, or -1 before any press. The
     * camera callback receives only the result, so these carry the target row into
     * saveTankerImage.
     */
    private var selectedID = -1
    private var selectedCheckListID = -1
    /**
     * Content URI of the file the camera writes to. takeTankerPhoto sets it before each launch,
     * and the result callback reads it.
     */
    private lateinit var tankerimageUri: Uri

    /**
     * Applies the app's bottom sheet style to the dialog this fragment creates.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog, and its
        // behavior is configured below.
        clockInBottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        activity = requireActivity()
        context = requireContext()
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.clock_in_bottom_sheet_v2, null)
        // The host activity must be a FragmentActivity, or this cast throws.
        fm = (activity as FragmentActivity).supportFragmentManager
        clockInBottomSheet.setContentView(view)

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerPhoto = HandlerPhoto(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        // Initialize gridLayoutMap
        gridLayoutMap = HashMap()
        photoListMap = HashMap()

        // Opens the sheet fully and turns off dragging, so it can't be swiped down or shut.
        // Closing goes through the close button only.
        bottomSheetBehavior = clockInBottomSheet.behavior
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.setDraggable(false)
        // Screen height plus 40 px keeps the cap above any real sheet height. With the automatic
        // peek height, the expanded state and dragging off, the sheet stays fully open.
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        closeButton = view.findViewById(R.id.close)
        clockInButton = view.findViewById(R.id.submit_clock_in)
        mainLayout = view.findViewById(R.id.clock_in_bottom_sheet_v2)
        tankerPhotoList = ArrayList()


        // Registered here, before the fragment reaches STARTED, as the Activity Result API
        // requires. On RESULT_OK the camera has written to tankerimageUri, so the photo is
        // processed at once for the row stored by takeTankerPhoto.
        cameraActivityLauncherTanker = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                Log.d("RESULT IMAGE", "${result.data}")
                saveTankerImage(tankerimageUri, id = selectedID, checkListID = selectedCheckListID)
            } else if (result.resultCode == Activity.RESULT_CANCELED) {
                requireActivity().setResult(Activity.RESULT_OK)
            }
        }

        clockInButton.setOnClickListener {
            submitClockIn()
        }

        // Hiding the sheet makes the BottomSheetDialog dismiss itself.
        closeButton.setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        // Must run before retrieveChecklist, which puts userID and sessionToken into its request
        // body.
        retrieveUserInfo()

        retrieveChecklist()

        return clockInBottomSheet
    }

    override fun onStart() {
        super.onStart()
        // Expands the sheet again each time the dialog starts, for example after returning from
        // the camera app.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Reads the first row of the local user table. If IS_LOGIN is "YES", it keeps the user id and
     * session token. Otherwise it shows a message, opens the login screen in a cleared task and
     * finishes the host activity.
     */
    private fun retrieveUserInfo() {
        val userCursor = handlerDatabase.getAllData("user")

        if (userCursor != null && userCursor.moveToFirst()) {
            val isLogin = userCursor.getString(userCursor.getColumnIndex("IS_LOGIN"))

            if (isLogin == "YES"){
                userID = userCursor.getString(userCursor.getColumnIndex("USERID"))
                sessionToken = userCursor.getString(userCursor.getColumnIndex("SESSION"))
            } else {
                Toast.makeText(context, "You are logged out.", Toast.LENGTH_SHORT).show()
                val intent = Intent(activity, ActivityLogin::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                activity.finish()
            }
        }
        userCursor.close()
    }

    /**
     * Posts the credentials to the checklist endpoint on the IO dispatcher. If the session is
     * valid, it builds the checklist views on the main thread. It expects {session:{status,
     * message}, response:[{id, name}, ...]}. A "NO" connection flag, a session status other than
     * YES, or JSON it cannot parse each end in a toast with the matching message.
     */
    private fun retrieveChecklist() {
        val completedUrl = resources.getString(R.string.url_main) + resources.getString(R.string.url_api) + resources.getString(R.string.url_api_version) +
                "retrieve_checklist.php"
        Log.d("Retrieve Data", "URL: $completedUrl")

        val postBody = JSONObject()
        postBody.put("user_id", userID)
        postBody.put("session_token", sessionToken)
        // Leave the session token out of the log
        Log.d("post data", JSONObject(postBody, arrayOf("user_id")).toString())

        lifecycleScope.launch (Dispatchers.IO){
            Log.d("TAG", "called")

            // response[0] is a connection flag and response[1] holds the reply body text.
            val response: Array<String> = handlerApi.httpPostJson(completedUrl, postBody)

            var status = true
            var message = ""
            if (response[0] == "NO"){
                status = false
                message = activity.getString(R.string.server_connect_fail)
            }

            //if connection successful then continue
            if (status){
                val jsonObject = response[1]
                Log.d("JSON", "JSON: $jsonObject")
                try {
                    val jsonOb = JSONObject(jsonObject)
                    val session = jsonOb.getJSONObject("session")
                    val valid = session.getString("status")

                    //if valid then continue
                    if (valid == "YES"){
                        val responseArray = jsonOb.getJSONArray("response")
                        // Views may only be created and attached on the main thread, and this
                        // coroutine runs on IO.
                        activity.runOnUiThread {
                            val outerScrollView = ScrollView(context)
                            val outerLinearLayout = LinearLayout(context)
                            outerLinearLayout.orientation = LinearLayout.VERTICAL
                            outerScrollView.addView(outerLinearLayout)
                            // Each item adds two children to the vertical list. First comes a
                            // header row with the item name and a checkbox pinned to the right.
                            // Then comes a block with the photo button above a two-column photo
                            // grid.
                            for (i in 0 until responseArray.length()) {
                                val checkListObject = responseArray.getJSONObject(i)

                                // Create RelativeLayout
                                val relativeLayout = RelativeLayout(context)

                                // Create TextView
                                val textView = TextView(context).apply {
                                    text = checkListObject.getString("name")
                                    setTextColor(ContextCompat.getColor(context, R.color.black))
                                }

                                // Create CheckBox
                                val checkBox = CheckBox(context).apply {
                                    isChecked = true

                                    setTextColor(ContextCompat.getColor(context, R.color.black))
                                    setButtonTintList(
                                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary_color))
                                    )
                                }

                                val takePhoto = Button(context).apply {
                                    text = "Take Photos"
                                    setTextColor(ContextCompat.getColor(context, R.color.white))
                                    setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))
                                }
                                // Each row's listener captures its own i and id, so a press sends
                                // photos to that row's grid and to the list stored under that
                                // checklist id.
                                takePhoto.setOnClickListener {
                                    Log.d("TEST", "CLICK!!")
                                    takeTankerPhoto(i, checkListObject.getString("id").toInt())
                                }

                                val photoContainer = GridLayout(context).apply {
                                    columnCount = 2
                                }


                                // Add TextView and CheckBox to RelativeLayout
                                relativeLayout.addView(textView)
                                relativeLayout.addView(checkBox)
                                val textViewParams = RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    addRule(RelativeLayout.CENTER_VERTICAL)
                                }
                                val checkBoxParams = RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                }
                                checkBox.layoutParams = checkBoxParams
                                relativeLayout.layoutParams = textViewParams
                                outerLinearLayout.addView(relativeLayout)

                                // Create a container for the button and photo container
                                val innerLinearLayout = LinearLayout(context).apply {
                                    orientation = LinearLayout.VERTICAL
                                }
                                innerLinearLayout.addView(takePhoto)
                                innerLinearLayout.addView(photoContainer)

                                // Map the row index to its photo grid
                                gridLayoutMap[i] = photoContainer
                                // Initialize photoListMap
                                photoListMap[checkListObject.getString("id").toInt()] = tankerPhotoList

                                outerLinearLayout.addView(innerLinearLayout)
                            }
                            // Places the list between the title header and the submit button
                            // inside mainLayout, so it scrolls instead of covering either one.
                            val scrollViewParams = RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply {
                                addRule(RelativeLayout.BELOW, R.id.title_header) // Position below the title
                                addRule(RelativeLayout.ABOVE, R.id.submit_clock_in) // Ensure it doesn't overlap the button
                            }

                            outerScrollView.layoutParams = scrollViewParams
                            mainLayout.addView(outerScrollView)

                        }
                    } else {
                        status = false
                        // The server's own message is shown in the failure toast below.
                        message = session.getString("message")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    status = false
                    message = activity.getString(R.string.server_connect_fail)
                }
            }

            if (!status){
                Log.d("Status", "Failed Login")
                activity.runOnUiThread {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            } else{
                activity.runOnUiThread {

                }
            }
        }
    }

    /**
     * Sends the encoded photos with the user id and session token on the IO dispatcher. With no
     * photos, document_json is an empty array. Success is read from an object under "status" in
     * the reply. A YES shows a toast, opens ActivityMain and finishes the host activity.
     */
    private fun submitClockIn(){
        val completedUrl = resources.getString(R.string.url_main) + resources.getString(R.string.url_api) + resources.getString(R.string.url_api_version) +
                "clock_in.php"
        Log.d("ClOCK IN TEST", "URL: $completedUrl")

        val ja = JSONArray()
        // Only the Base64 text is sent, in capture order. Photo names stay on the device.
        for (photo in tankerPhotoList) {
            ja.put(photo.base64)
            Log.d("PHOTO", "BASE64:"+photo.base64)
        }

        val postBody = JSONObject()
        postBody.put("user_id", userID)
        postBody.put("session_token", sessionToken)
        postBody.put("document_json", ja)
        // Leave the session token out of the log
        Log.d("post data", JSONObject(postBody, arrayOf("user_id", "document_json")).toString())

        lifecycleScope.launch (Dispatchers.IO){
            Log.d("TAG", "called")

            val response: Array<String> = handlerApi.httpPostJson(completedUrl, postBody)

            var status = true
            var message = ""
            if (response[0] == "NO"){
                status = false
                message = activity.getString(R.string.server_connect_fail)
            }

            //if connection successful then continue
            if (status){
                val jsonObject = response[1]
                Log.d("JSON", "JSON: $jsonObject")
                try {
                    val jsonOb = JSONObject(jsonObject)
                    // This reply keeps its result in an object under "status", which holds its own
                    // status and message fields.
                    val session = jsonOb.getJSONObject("status")
                    val valid = session.getString("status")

                    //if valid then continue
                    if (valid == "YES"){

                        // Moves to the main thread before showing the toast and switching screens,
                        // because this code runs on IO.
                        activity.runOnUiThread {
                            Toast.makeText(context, "Clock in successful", Toast.LENGTH_SHORT).show()
                            val intent = Intent(activity, ActivityMain::class.java)

                            activity.startActivity(intent)
                            activity.finish()
                        }
                    } else {
                        status = false
                        message = session.getString("message")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    status = false
                    message = activity.getString(R.string.server_connect_fail)
                }
            }

            if (!status){
                Log.d("Status", "Failed Login")
                activity.runOnUiThread {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            } else{
                activity.runOnUiThread {

                }
            }
        }
    }

    /**
     * Prepares an empty output file, records the target row, then launches the camera. Every
     * capture reuses the same file name, so any earlier file is deleted first. Each result is read
     * in the callback right after its capture, before the file is used again.
     */
    private fun takeTankerPhoto(id: Int, checkListID : Int){
        val filename = "tanker.jpg"
        val mediaFile = File(context.filesDir, filename)

        if (mediaFile.exists()) {
            mediaFile.delete()
        }

        mediaFile.createNewFile()
        // The camera app writes through a FileProvider content URI, because it cannot reach this
        // app's private files directory by path.
        tankerimageUri = FileProvider.getUriForFile(context, getString(R.string.file_provider),mediaFile)

        val openCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        openCamera.putExtra(MediaStore.EXTRA_OUTPUT, tankerimageUri)

        // Stored before launch because the launcher callback has no other way to learn which row
        // asked for the photo.
        selectedID = id
        selectedCheckListID = checkListID
        cameraActivityLauncherTanker.launch(openCamera)
    }

    /**
     * Runs on the main thread from the launcher callback. The rotated bitmap is compressed and
     * Base64-encoded for upload, while the thumbnail comes from the rotated bitmap. The photo is
     * then added to the list for checkListID, and its card to the grid of row id.
     */
    private fun saveTankerImage(tankerimageUri: Uri, id: Int, checkListID: Int) {
        val rotatedPhoto = handlerPhoto.rotateImage(tankerimageUri)
        val resizedPhoto = handlerPhoto.compressImage(rotatedPhoto)
        val convertedPhoto = handlerPhoto.convertBitmapToString(resizedPhoto)
        val filename = Calendar.getInstance().toString()

        val photo = Photo(name = filename, base64 = convertedPhoto)

        Log.d("Test", convertedPhoto)

        // Gray one-pixel outline with small rounded corners and no shadow, holding a single
        // thumbnail.
        val photoCardView = MaterialCardView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                setMargins(0, 0, 0, 16) // Adjust margins as needed
            }
            strokeColor = ContextCompat.getColor(context, android.R.color.darker_gray)
            strokeWidth = 1
            radius = 4f // Corner radius
            elevation = 0f // No shadow
            cardElevation = 0f // No shadow
        }

        val thumbnail = handlerPhoto.generateThumbnail(rotatedPhoto)

        val imageView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            adjustViewBounds = true
            // FIT_XY stretches the thumbnail to fill the card, without keeping its aspect ratio.
            scaleType = ImageView.ScaleType.FIT_XY
        }

        imageView.setImageBitmap(thumbnail)
        photoCardView.addView(imageView)



        // The ?. calls do nothing when no entry exists, such as with the default -1 from before
        // any button press.
        photoListMap[checkListID]?.add(photo)
        gridLayoutMap[id]?.addView(photoCardView)

        // Logs stay short because Photo.toString shows only ten Base64 characters per photo.
        Log.d("PhotoMap", photoListMap.toString())
        Log.d("gridLayoutMap", gridLayoutMap.toString())
    }
}

/*
 * Shows a full-screen bottom sheet that lists a driver's deliveries for today and for tomorrow,
 * and lets the driver open a delivery to confirm offload. onCreateDialog builds the views and
 * hands each of the two item lists to its own adapter. It then reads the user id and session token
 * from the local "user" table and posts them to the delivery-list endpoint on an IO coroutine. The
 * parsed entries are appended to those same lists, and the adapters are notified on the UI thread.
 * retrieveUserInfo must run before retrieveData, because the post body is built from the fields it
 * fills.
 */
package my.com.welnerel.driverapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.welnerel.driverapp.classes.HandlerApi
import my.com.welnerel.driverapp.classes.HandlerDatabase

import org.json.JSONException
import org.json.JSONObject

/**
 * clockInStatus is copied into both adapters when they are built, so a later change here does not
 * reach rows that are already bound. supportFragmentManager, when given, is the manager the
 * adapters use to show the offload sheet. onReadyCallback runs on every onStart, not only the
 * first.
 */
class BottomFragmentDeliveryList(private var clockInStatus: String = "", var supportFragmentManager: FragmentManager? = null, val  onReadyCallback : () -> Unit = {}) : BottomSheetDialogFragment() {
    // Both are assigned in onCreateDialog and later read inside the coroutine's UI-thread
    // callbacks, so nothing may touch them before the dialog is created.
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    lateinit var fm : FragmentManager
    lateinit var handlerApi: HandlerApi
    lateinit var handlerDatabase: HandlerDatabase
    // The dialog returned by onCreateDialog; its behavior is kept in bottomSheetBehavior so that
    // onStart and the close button can change the sheet state.
    private lateinit var deliveryListBottomSheet : BottomSheetDialog
    private lateinit var bottomSheetBehavior : BottomSheetBehavior<FrameLayout>
    // The adapters keep a reference to these exact list objects. Each field is reassigned once,
    // just before its adapter is built, and after that entries may only be appended, because a new
    // list would not be seen by the adapter.
    private var dataArrayList = ArrayList<ItemList>()
    private var dataArrayList2 = ArrayList<ItemList2>()

    private lateinit var recycler_view: RecyclerView
    private lateinit var recycler_view2: RecyclerView
    private lateinit var dataAdapter: TodayDeliveryAdapter
    private lateinit var dataAdapter2: TomorrowDeliveryAdapter

    private lateinit var closeButton : ImageView

    private var productLogoLayout: LinearLayout? = null

    private lateinit var loadingFrame : FrameLayout
    private lateinit var tripList : ScrollView
    private lateinit var noTripTitle : RelativeLayout

    // Filled by retrieveUserInfo from the first "user" row. They keep their initial value when the
    // table has no row, and that value is what gets posted.
    private var userID = ""
    private var sessionToken = ""

    var isButtonClicked = false

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    // Builds the whole sheet at once: inflate and attach the layout, configure the behavior, bind
    // views, create both adapters over empty lists, wire the close button, then load the user and
    // start the network request. It returns before any data arrives, and the loading frame covers
    // the list until the coroutine hides it.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        deliveryListBottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // A sheet the system recreates gets its status back from the saved state.
        savedInstanceState?.getString("clock_in_status")?.let { clockInStatus = it }
        activity = requireActivity()
        context = requireContext()

        // No parent is passed, because the dialog has no container yet at inflation;
        // setContentView on the next line attaches the view.
        @SuppressLint("InflateParams") val v = requireActivity().layoutInflater.inflate(R.layout.delivery_list_bottom_sheet, null)
        deliveryListBottomSheet.setContentView(v)

        // This is the host activity's manager. The adapters use the supportFragmentManager passed
        // in, which may be a different one, and this one when none was passed.
        fm = (activity as FragmentActivity).supportFragmentManager
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        bottomSheetBehavior = deliveryListBottomSheet.behavior
        // The sheet opens fully expanded and cannot be dragged, so the close button is the
        // in-sheet way to dismiss it.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.isDraggable = false
        // The cap is the screen height plus 40 px, e.g. 2000 px on a 2000 px tall screen becomes
        // 2040 px, so the cap never holds the content below full screen height.
        bottomSheetBehavior.maxHeight = context.resources.displayMetrics.heightPixels + 40
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        loadingFrame = v.findViewById(R.id.loading)
        tripList = v.findViewById(R.id.trip_list)
        noTripTitle = v.findViewById(R.id.no_trip_title)
        closeButton = v.findViewById(R.id.close)

        recycler_view = v.findViewById(R.id.recycler_view)
        dataArrayList = ArrayList()
        dataAdapter = TodayDeliveryAdapter(dataArrayList, context, clockInStatus, supportFragmentManager ?: fm)
        recycler_view.adapter = dataAdapter
        recycler_view.layoutManager = LinearLayoutManager(context)

        recycler_view2 = v.findViewById(R.id.recycler_view_2)
        dataArrayList2 = ArrayList()
        dataAdapter2 = TomorrowDeliveryAdapter(dataArrayList2, context, clockInStatus, supportFragmentManager ?: fm)
        recycler_view2.adapter = dataAdapter2
        recycler_view2.layoutManager = LinearLayoutManager(context)


        // Setting STATE_HIDDEN on the behavior of a BottomSheetDialog makes the dialog close.
        closeButton.setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        // Order matters: retrieveData reads userID and sessionToken at once to build its post
        // body.
        retrieveUserInfo()
        retrieveData()

        return deliveryListBottomSheet
    }

    // 在 Fragment 的 onStart 方法中调用回调函数
    override fun onStart() {
        // The sheet is expanded again on each start, so it comes back fully open after the app
        // returns from another screen.
        super.onStart()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        onReadyCallback()
    }

    // Pairs with the restore in onCreateDialog, so a recreated sheet builds its adapters with the
    // same clock-in status.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("clock_in_status", clockInStatus)
    }

    // Reads only the first row of the "user" table. If IS_LOGIN is "YES" it copies the id and
    // token. Otherwise it shows a toast, starts the login screen as a fresh task and finishes the
    // host activity. onCreateDialog still goes on to call retrieveData afterwards.
    private fun retrieveUserInfo(){
        val cursor = handlerDatabase.getAllData("user")
        // moveToFirst returns false for an empty table, so an empty table neither sets the fields
        // nor triggers logout.
        if (cursor != null && cursor.moveToFirst()){
            if (cursor.getString(cursor.getColumnIndex("IS_LOGIN")) == "YES"){
                userID = cursor.getString(cursor.getColumnIndex("USERID"))
                sessionToken = cursor.getString(cursor.getColumnIndex("SESSION"))

            }else{
                Toast.makeText(context, "You are logged out.", Toast.LENGTH_SHORT).show()
                val intentLogout = Intent(activity, ActivityLogin::class.java)
                // CLEAR_TASK with NEW_TASK removes the existing back stack, so pressing back from
                // login cannot return to this screen.
                intentLogout.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intentLogout)
                activity.finish()
            }
        }
        cursor.close()
    }

    // Posts the user id and token as JSON, fills dataArrayList with today's entries and
    // dataArrayList2 with tomorrow's, and updates the views. The loading frame is shown here and
    // hidden by each outcome path below.
    private fun retrieveData(search:String =""){
        loadingFrame.visibility = View.VISIBLE
        // The endpoint is three string resources joined with the script name, so the base URL and
        // API version come from resources and not from code.
        val urlString = resources.getString(R.string.url_main) + resources.getString(R.string.url_api) + resources.getString(R.string.url_api_version) + "retrieve_delivery_list.php"
        Log.d("RETRIEVE DELIVERY LIST", "URL: $urlString")
        val postData = JSONObject()
        postData.put("user_id", userID)
        postData.put("session_token", sessionToken)
        Log.d("post data", postData.toString())


        // Runs on the fragment's lifecycleScope with the IO dispatcher. Parsing happens off the
        // main thread, and each view change is posted back through runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "called")
            // The code treats result[0] equal to "NO" as a connection failure and uses result[1]
            // as the response body otherwise.
            val result = handlerApi.httpPostJson(urlString, postData)
            var isError = false
            if (result[0] == "NO") {
                isError = true
            }

            if (!isError) {
                val responseString = result[1]
                Log.d("JSON", "JSON: $responseString")
                try {
                    val mainJson = JSONObject(responseString)
                    // getJSONObject and the getString and getJSONArray calls below throw
                    // JSONException when a key is missing. The catch turns that into the error
                    // path.
                    val sessionJson = mainJson.getJSONObject("session")

                    val sessionStatus = sessionJson.getString("status")

                    // Any session status other than "YES" is handled as an expired session, not as
                    // an error.
                    if (sessionStatus == "YES") {
                        val responseJson = mainJson.getJSONObject("response")

                        val deliveryListArray = responseJson.getJSONArray("today_delivery_list")
                        val deliveryListArray2 = responseJson.getJSONArray("tomorrow_delivery_list")

                        if (deliveryListArray.length() > 0){
                            val deliveryListLength = deliveryListArray.length()
                            // Entries are appended in server order, and that order is the row
                            // order on screen. A missing key in any entry stops the loop and ends
                            // in the error toast, so later entries are not added.
                            for (i in 0 until deliveryListLength){
                                val responseJson = deliveryListArray.getJSONObject(i)

                                // The product names are kept in array order, which sets the
                                // left-to-right order of the logos in the row.
                                var productName = ArrayList<String>()
                                val product = responseJson.getJSONArray("product_list")
                                val productCount = product.length()
                                for (i in 0 until productCount) {
                                    val productString = product.getString(i)
                                    productName.add(productString)
                                }
                                // The arguments are positional, so the server's
                                // "confirm_offload_status" is stored as confirmOffloadCheck, and
                                // its place must match the ItemList constructor order.
                                dataArrayList.add(
                                    ItemList(
                                        responseJson.getString("delivery_schedule_id"),
                                        responseJson.getString("location_id"),
                                        responseJson.getString("location_name"),
                                        responseJson.getString("doc_no"),
                                        responseJson.getString("delivery_date"),
                                        responseJson.getString("status"),
                                        responseJson.getString("confirm_offload_status"),
                                        responseJson.getString("vehicle_no"),
                                        responseJson.getString("trip"),
                                        productName)
                                )
                            }
                        }

                        if (deliveryListArray2.length() > 0){
                            val deliveryListLength = deliveryListArray2.length()
                            for (i in 0 until deliveryListLength){
                                val responseJson = deliveryListArray2.getJSONObject(i)

                                var productName = ArrayList<String>()
                                val product = responseJson.getJSONArray("product_list")
                                val productCount = product.length()
                                for (i in 0 until productCount) {
                                    val productString = product.getString(i)
                                    productName.add(productString)
                                }
                                // ItemList2 has no offload field, so "confirm_offload_status" is
                                // not read for tomorrow's entries.
                                dataArrayList2.add(
                                    ItemList2(
                                        responseJson.getString("delivery_schedule_id"),
                                        responseJson.getString("location_id"),
                                        responseJson.getString("location_name"),
                                        responseJson.getString("doc_no"),
                                        responseJson.getString("delivery_date"),
                                        responseJson.getString("status"),
                                        responseJson.getString("vehicle_no"),
                                        responseJson.getString("trip"),
                                        productName)
                                )
                            }
                        }

                        // Views may only be changed on the UI thread. The adapters are notified
                        // once, after both lists are fully built, so each RecyclerView reads its
                        // full list in one pass.
                        activity.runOnUiThread(java.lang.Runnable {
                            loadingFrame.visibility = View.GONE
                            dataAdapter.notifyDataSetChanged()
                            dataAdapter2.notifyDataSetChanged()

                            // The empty message replaces the list only when both arrays are empty.
                            // If either has entries, the list stays visible and the other
                            // RecyclerView is just empty.
                            if (deliveryListArray.length() <=0 && deliveryListArray2.length() <=0){
                                tripList.visibility = View.GONE
                                noTripTitle.visibility = View.VISIBLE
                            }
                        })

                    } else {
                        // For an expired session it shows a toast, opens login and finishes the
                        // host activity. Unlike the logged-out case in retrieveUserInfo, no task
                        // flags are set here.
                        activity.runOnUiThread(java.lang.Runnable {
                            Toast.makeText(activity, "Session Timed Out", Toast.LENGTH_SHORT).show()
                            val intent = Intent(
                                activity,
                                ActivityLogin::class.java
                            )
                            activity.startActivity(intent)
                            activity.finish()
                        })
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    isError = true
                }

            }

            // The loading frame is hidden on every path: connection failure, parse error and
            // expired session. A connection failure or parse error also shows a toast.
            if (isError) {
                Log.d("Status", "Failed Login")
                activity.runOnUiThread(java.lang.Runnable {
                    loadingFrame.visibility = View.GONE
                    Toast.makeText(activity, activity.getString(R.string.server_connect_fail), Toast.LENGTH_SHORT).show()
                })
            }else{
                activity.runOnUiThread(java.lang.Runnable { loadingFrame.visibility = View.GONE })
            }
        }
    }

    /**
     * Adapter for today's deliveries. Unlike TomorrowDeliveryAdapter, it shows the confirm-offload
     * indicator.
     */
    class TodayDeliveryAdapter(private val deliveryList: ArrayList<ItemList>, private val context: Context, var clockInStatus: String, var supportFragmentManager: FragmentManager) :
        RecyclerView.Adapter<TodayDeliveryAdapter.DeliveryViewHolder>() {

        /**
         * Each click listener adds its position and then removes it in both branches before it
         * returns, so the set is empty again once a click has been handled.
         */
        private val clickedItems = HashSet<Int>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.delivery_schedule_list, parent, false)
            return DeliveryViewHolder(itemView)
        }

        /**
         * Fills every field again on each bind, e.g. doc_no "A1" shows as "#A1" and trip "2" as
         * "(Trip 2)". It rebuilds the logo strip and sets a click listener that uses this position
         * and item.
         */
        override fun onBindViewHolder(holder: DeliveryViewHolder, position: Int) {
            val currentItem = deliveryList[position]

            holder.doc_no.text = "#${currentItem.doc_no}"
            holder.location_name.text = currentItem.location_name
            holder.delivery_date.text = currentItem.delivery_date
            holder.status.text = currentItem.status
            holder.vehicle_no.text = currentItem.vehicle_no
            holder.trip.text = "(Trip ${currentItem.trip})"
            // Holders are recycled, so a row that is not confirmed hides the indicator again.
            if (currentItem.confirmOffloadCheck == "YES"){
                holder.confirmOffloadCheck.visibility = View.VISIBLE
                holder.confirmOffloadText.visibility = View.VISIBLE
            } else {
                holder.confirmOffloadCheck.visibility = View.GONE
                holder.confirmOffloadText.visibility = View.GONE
            }

            Log.d("PRODUCT_LIST", currentItem.product_list.toString())
            // A recycled holder still has the previous row's logos. Without this clear, the icons
            // would pile up each time the row is bound again.
            holder.productLogoLayout.removeAllViews()

            currentItem.product_list.forEachIndexed { index , product ->
                val imageView = ImageView(context)
                // The sizes are in pixels. With the -24 margin from the second icon on, n icons
                // take 120 + 96·(n−1) px, e.g. 3 icons take 312 px.
                val layoutParams = LinearLayout.LayoutParams(
                    120,
                    120
                )
                if (index != 0) {
                    // 从第二个开始设置负边距来重叠
                    layoutParams.marginStart = -24 // 设置为负值，使图标重叠
                }
                imageView.layoutParams = layoutParams
                imageView.setPadding(0, 0, 0, 0)
                imageView.minimumWidth = 0
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                // Only four exact product strings map to a logo. Any other name leaves the
                // ImageView with no image, but it still takes its 120 px slot in the strip.
                when (product) {
                    "BIODIESEL B7 EURO5" -> {
                        imageView.setImageResource(R.drawable.logo_b7)
                    }
                    "PRIMAX 95 PREMIUM" -> {
                        imageView.setImageResource(R.drawable.logo_95)
                    }
                    "PRIMAX 97 PREMIUM" -> {
                        imageView.setImageResource(R.drawable.logo_97)
                    }
                    "BIODIESEL B20 EURO5" -> {
                        imageView.setImageResource(R.drawable.logo_b20)
                    }
                }
                // 直接将ImageView添加到LinearLayout中
                holder.productLogoLayout.addView(imageView)
            }

            // The listener captures position and currentItem as they were at bind time. The
            // NO_POSITION and set checks are made when the click happens.
            holder.itemView.setOnClickListener {
                if (position != RecyclerView.NO_POSITION && !clickedItems.contains(position)) {
                    // 将当前项的位置添加到一次性点击的 Set
                    clickedItems.add(position)
                    // This compares the adapter's own clockInStatus, which was set when the sheet
                    // built the adapter.
                    if (clockInStatus == "YES"){
                        clickedItems.remove(position)
                        // The offload sheet gets the schedule id of the tapped row and is shown
                        // with the same manager this adapter was given.
                        val bottomSheetFragment = BottomFragmentConfirmOffload(currentItem.delivery_schedule_id, supportFragmentManager)
                        bottomSheetFragment.show(supportFragmentManager, "View Delivery")
                    }else{
                        clickedItems.remove(position)
                        Toast.makeText(context, "You have not clocked in.", Toast.LENGTH_SHORT).show()
                    }
                }
            }


        }

        /**
         * The count comes from the shared list, so it is zero until the coroutine has appended
         * entries and notified the adapter.
         */
        override fun getItemCount(): Int {
            return deliveryList.size
        }

        /**
         * Finds all row views once when the holder is created, so binding only sets values on
         * them.
         */
        class DeliveryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val doc_no : TextView = itemView.findViewById(R.id.doc_no)
            val location_name : TextView = itemView.findViewById(R.id.location_name)
            val delivery_date : TextView = itemView.findViewById(R.id.delivery_date)
            val status : TextView = itemView.findViewById(R.id.status)
            val vehicle_no : TextView = itemView.findViewById(R.id.vehicle_no)
            val trip : TextView = itemView.findViewById(R.id.trip)
            val productLogoLayout: LinearLayout = itemView.findViewById(R.id.product_logo_layout)
            val confirmOffloadCheck: ImageView = itemView.findViewById(R.id.confirm_offload_check)
            val confirmOffloadText : TextView = itemView.findViewById(R.id.confirm_offload_text)
        }
    }

    // Works like TodayDeliveryAdapter, but inflates delivery_schedule_list_2 and has no
    // confirm-offload indicator, so its holder has no views for it.
    class TomorrowDeliveryAdapter(private val deliveryList: ArrayList<ItemList2>, private val context: Context, var clockInStatus: String, var supportFragmentManager: FragmentManager ) :
        RecyclerView.Adapter<TomorrowDeliveryAdapter.DeliveryViewHolder>() {

        private val clickedItems = HashSet<Int>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.delivery_schedule_list_2, parent, false)
            return DeliveryViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: DeliveryViewHolder, position: Int) {
            val currentItem = deliveryList[position]

            holder.doc_no.text = "#${currentItem.doc_no}"
            holder.location_name.text = currentItem.location_name
            holder.delivery_date.text = currentItem.delivery_date
            holder.status.text = currentItem.status
            holder.vehicle_no.text = currentItem.vehicle_no
            // The spacing inside the parentheses differs from TodayDeliveryAdapter's "(Trip n)".
            holder.trip.text = "( Trip ${currentItem.trip} )"

            Log.d("PRODUCT_LIST", currentItem.product_list.toString())
            // Cleared for the same reason as in TodayDeliveryAdapter: recycled holders keep the
            // logos of their last row.
            holder.productLogoLayout.removeAllViews()

            currentItem.product_list.forEachIndexed { index , product ->
                val imageView = ImageView(context)
                val layoutParams = LinearLayout.LayoutParams(
                    120,
                    120
                )
                if (index != 0) {
                    // 从第二个开始设置负边距来重叠
                    layoutParams.marginStart = -24 // 设置为负值，使图标重叠
                }
                imageView.layoutParams = layoutParams
                imageView.setPadding(0, 0, 0, 0)
                imageView.minimumWidth = 0
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                when (product) {
                    "BIODIESEL B7 EURO5" -> {
                        imageView.setImageResource(R.drawable.logo_b7)
                    }
                    "PRIMAX 95 PREMIUM" -> {
                        imageView.setImageResource(R.drawable.logo_95)
                    }
                    "PRIMAX 97 PREMIUM" -> {
                        imageView.setImageResource(R.drawable.logo_97)
                    }
                    "BIODIESEL B20 EURO5" -> {
                        imageView.setImageResource(R.drawable.logo_b20)
                    }
                }
                // 直接将ImageView添加到LinearLayout中
                holder.productLogoLayout.addView(imageView)
            }


            // Same click rule as today's rows: the offload sheet opens only when clockInStatus is
            // "YES", and otherwise a toast is shown.
            holder.itemView.setOnClickListener {
                if (position != RecyclerView.NO_POSITION && !clickedItems.contains(position)) {
                    // 将当前项的位置添加到一次性点击的 Set
                    clickedItems.add(position)
                    if (clockInStatus == "YES"){
                        clickedItems.remove(position)
                        val bottomSheetFragment = BottomFragmentConfirmOffload(currentItem.delivery_schedule_id, supportFragmentManager)
                        bottomSheetFragment.show(supportFragmentManager, "View Delivery")
                    }else{
                        clickedItems.remove(position)
                        Toast.makeText(context, "You have not clocked in.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return deliveryList.size
        }

        /**
         * Holds the same views as the today holder, minus the two offload-indicator views.
         */
        class DeliveryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val doc_no : TextView = itemView.findViewById(R.id.doc_no)
            val location_name : TextView = itemView.findViewById(R.id.location_name)
            val delivery_date : TextView = itemView.findViewById(R.id.delivery_date)
            val status : TextView = itemView.findViewById(R.id.status)
            val vehicle_no : TextView = itemView.findViewById(R.id.vehicle_no)
            val trip : TextView = itemView.findViewById(R.id.trip)
            val productLogoLayout: LinearLayout = itemView.findViewById(R.id.product_logo_layout)
        }
    }

    // One of today's rows. Every field is the string the server returned, and confirmOffloadCheck
    // is compared only with "YES".
    class ItemList(var delivery_schedule_id : String, var location_id : String, var location_name : String, var doc_no : String, var delivery_date : String, var status : String,var confirmOffloadCheck : String, var vehicle_no : String, var trip : String, var product_list : ArrayList<String>)
    // One of tomorrow's rows. It matches ItemList but has no confirm-offload field.
    class ItemList2(var delivery_schedule_id : String, var location_id : String, var location_name : String, var doc_no : String, var delivery_date : String, var status : String, var vehicle_no : String, var trip : String, var product_list : ArrayList<String>)
}

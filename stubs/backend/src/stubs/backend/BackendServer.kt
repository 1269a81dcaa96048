// Stand-in for the app's PHP backend, which can't be had here: a small HTTP server on this machine,
// written from the requests the app builds and the fields it parses. It loads drivers, vehicles,
// stations, dated deliveries, the checklist and the latest app version from stubs/backend/seed and
// keeps sessions, clock-ins, clock-outs and offload confirmations in memory.
// Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.backend.BackendServerKt
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BackendServer {
    const val DEFAULT_PORT = 8918
    private var server: HttpServer? = null
    var seedDir = File("stubs/backend/seed")

    private lateinit var seed: JSONObject
    /** user id -> the one session token login.php gave out last */
    val sessions = HashMap<String, String>()
    val appVersions = HashMap<String, String>()
    val clockIns = ArrayList<JSONObject>()
    val clockOuts = ArrayList<JSONObject>()
    val offloads = ArrayList<JSONObject>()
    val complaints = ArrayList<JSONObject>()
    var latestVersion = ""

    @Synchronized
    fun start(port: Int = DEFAULT_PORT) {
        if (server != null) return
        reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> synchronized(this@BackendServer) { handle(exchange) } }
            start()
        }
    }

    /** Closes the port, as an unreachable server. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Reloads the seed and forgets every session and record. */
    @Synchronized
    fun reset() {
        seed = JSONObject(File(seedDir, "seed.json").readText())
        latestVersion = seed.getJSONObject("app").getString("latest_version")
        listOf(sessions, appVersions).forEach { it.clear() }
        listOf(clockIns, clockOuts, offloads, complaints).forEach { it.clear() }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val apkPath = "/apk/driver_app/example_driver_app_v$latestVersion.apk"
            when {
                path == apkPath -> reply(exchange, 200, "application/vnd.android.package-archive",
                    File(seedDir, seed.getJSONObject("app").getString("apk")).readBytes())
                path == "/complaint_form.php" -> complaintForm(exchange)
                path.startsWith("/api/v1/") && exchange.requestMethod == "POST" -> {
                    val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    val answer = api(path.removePrefix("/api/v1/"), body)
                    if (answer == null) reply(exchange, 404, "text/plain", "Not found".toByteArray())
                    else reply(exchange, 200, "application/json", answer.toString().toByteArray())
                }
                else -> reply(exchange, 404, "text/plain", "Not found".toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun status(ok: Boolean, message: String) = JSONObject().put("status", if (ok) "YES" else "NO").put("message", message)

    private fun api(action: String, body: JSONObject): JSONObject? {
        if (action == "login.php") return login(body)
        val userId = body.optString("user_id")
        if (userId.isEmpty() || sessions[userId] != body.optString("session_token")) {
            val expired = status(false, "Your session has expired. Please sign in again.")
            return JSONObject().put("session", expired).put("status", expired).put("response", expired)
        }
        val session = JSONObject().put("session", status(true, "Session valid"))
        return when (action) {
            "update_app_version.php" -> {
                appVersions[userId] = body.getString("curr_version_no")
                session
            }
            "retrieve_local_data.php" -> session.put("response", JSONObject().put("vehicle_list", seed.getJSONArray("vehicles")))
            "retrieve_data.php" -> session.put("response", driverStatus(userId))
            "retrieve_delivery_list.php" -> session.put("response", JSONObject()
                .put("today_delivery_list", JSONArray(deliveries(userId, 0).map { deliveryRow(it, true) }))
                .put("tomorrow_delivery_list", JSONArray(deliveries(userId, 1).map { deliveryRow(it, false) })))
            "retrieve_checklist.php" -> session.put("response", JSONArray(objects("checklist").map { item ->
                val images = item.getJSONArray("images").let { names -> (0 until names.length()).map { names.getString(it) } }
                JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                    .put("images", JSONArray(images.map { Base64.getEncoder().encodeToString(File(seedDir, it).readBytes()) }))
            }))
            "clock_in.php" -> clock(userId, body, clockIn = true)
            "clock_out.php" -> clock(userId, body, clockIn = false)
            "view_delivery_schedule.php" -> viewDelivery(userId, body.optString("delivery_schedule_id"))
            "confirm_offload.php" -> confirmOffload(userId, body)
            "check_app_version.php" -> session.put("response",
                if (body.optString("curr_version_no") == latestVersion) status(true, "App is up to date (v$latestVersion)")
                else status(false, "Version $latestVersion is available").put("new_app_version", latestVersion))
            else -> null
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val driver = objects("drivers").firstOrNull {
            it.getString("user") == body.optString("user") && it.getString("password_md5") == body.optString("password")
        } ?: return JSONObject().put("status", status(false, "Invalid user ID or password."))
        val token = UUID.randomUUID().toString()
        sessions[driver.getString("id")] = token
        return JSONObject().put("status", status(true, "Sign in successful"))
            .put("profile", JSONObject().put("user_id", driver.getString("id")).put("session_token", token))
    }

    private fun objects(key: String): List<JSONObject> = seed.getJSONArray(key).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun byId(key: String, id: String) = objects(key).first { it.getString("id") == id }

    private fun day(offset: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, offset)
        return SimpleDateFormat("yyyy-MM-dd").format(calendar.time)
    }

    private fun todays(records: List<JSONObject>, userId: String) =
        records.firstOrNull { it.getString("driver_id") == userId && it.getString("date") == day(0) }

    private fun deliveries(userId: String, offset: Int) =
        objects("deliveries").filter { it.getString("driver_id") == userId && it.getInt("day_offset") == offset }

    private fun offloaded(deliveryId: String) = offloads.any { it.getString("delivery_schedule_id") == deliveryId }

    private fun driverStatus(userId: String): JSONObject {
        val clockOut = todays(clockOuts, userId)
        return JSONObject()
            .put("clock_in_status", if (todays(clockIns, userId) != null) "YES" else "NO")
            .put("clock_out_status", if (clockOut != null) "YES" else "NO")
            .put("clock_out_time", clockOut?.getString("time") ?: "")
            .put("total_deliveries", deliveries(userId, 0).count { !offloaded(it.getString("id")) }.toString())
    }

    private fun deliveryRow(delivery: JSONObject, today: Boolean): JSONObject {
        val location = byId("locations", delivery.getString("location_id"))
        val items = delivery.getJSONArray("items")
        val row = JSONObject()
            .put("delivery_schedule_id", delivery.getString("id"))
            .put("location_id", location.getString("id"))
            .put("location_name", location.getString("name"))
            .put("latitude", location.getString("lat"))
            .put("longitude", location.getString("lng"))
            .put("doc_no", delivery.getString("doc_no"))
            .put("delivery_date", day(delivery.getInt("day_offset")))
            .put("status", delivery.getString("status"))
            .put("vehicle_no", byId("vehicles", delivery.getString("vehicle_id")).getString("vehicle_no"))
            .put("trip", delivery.getString("trip"))
            .put("product_list", JSONArray((0 until items.length()).map { items.getJSONObject(it).getString("product_type") }))
        if (today) row.put("confirm_offload_status", if (offloaded(delivery.getString("id"))) "YES" else "NO")
        return row
    }

    /** Accepts check_list_array (every item answered) or document_json, and records the event. */
    private fun clock(userId: String, body: JSONObject, clockIn: Boolean): JSONObject {
        val records = if (clockIn) clockIns else clockOuts
        val refusal = when {
            clockIn && todays(clockIns, userId) != null -> "You have already clocked in today."
            !clockIn && todays(clockIns, userId) == null -> "You have not clocked in today."
            !clockIn && todays(clockOuts, userId) != null -> "You have already clocked out today."
            else -> body.optJSONArray("check_list_array")?.let { list ->
                (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { !it.optBoolean("is_checked") }
                    ?.let { "Checklist item ${it.optString("name")} is not answered." }
            } ?: if (!body.has("check_list_array") && !body.has("document_json")) "No checklist was sent." else null
        }
        if (refusal != null) return JSONObject().put("status", status(false, refusal))
        val now = Date()
        val record = JSONObject().put("id", (clockIns.size + clockOuts.size + 1).toString()).put("driver_id", userId)
            .put("date", day(0)).put("time", SimpleDateFormat("HH:mm").format(now))
            .put("check_list_array", body.optJSONArray("check_list_array") ?: JSONArray())
            .put("document_json", body.optJSONArray("document_json") ?: JSONArray())
        records.add(record)
        return JSONObject().put("status", status(true, if (clockIn) "Clocked in" else "Clocked out"))
    }

    private fun viewDelivery(userId: String, deliveryId: String): JSONObject {
        val delivery = objects("deliveries").firstOrNull { it.getString("id") == deliveryId && it.getString("driver_id") == userId }
            ?: return JSONObject().put("session", status(false, "Delivery schedule not found."))
        val location = byId("locations", delivery.getString("location_id"))
        val vehicle = byId("vehicles", delivery.getString("vehicle_id"))
        val items = delivery.getJSONArray("items")
        val itemList = (0 until items.length()).map { items.getJSONObject(it) }
        return JSONObject().put("session", status(true, "Session valid")).put("response", JSONObject()
            .put("delivery_schedule_detail", JSONObject()
                .put("doc_no", delivery.getString("doc_no"))
                .put("delivery_status", if (offloaded(deliveryId)) "Offloaded" else delivery.getString("status"))
                .put("location_name", location.getString("name"))
                .put("delivery_date", day(delivery.getInt("day_offset")))
                .put("total_quantity", itemList.sumOf { it.getString("quantity").toLong() }.toString())
                .put("location_id", location.getString("id"))
                .put("location_lat", location.getString("lat"))
                .put("location_lng", location.getString("lng"))
                .put("vehicle_id", vehicle.getString("id"))
                .put("vehicle_no", vehicle.getString("vehicle_no")))
            .put("delivery_item_list", JSONArray(itemList.map {
                JSONObject().put("product_type", it.getString("product_type")).put("quantity", it.getString("quantity"))
            })))
    }

    private fun confirmOffload(userId: String, body: JSONObject): JSONObject {
        val deliveryId = body.optString("delivery_schedule_id")
        val clockIn = todays(clockIns, userId)
        val refusal = when {
            clockIn == null -> "You have not clocked in today."
            deliveries(userId, 0).none { it.getString("id") == deliveryId } -> "This delivery is not scheduled for you today."
            offloaded(deliveryId) -> "This offload is already confirmed."
            (body.optJSONArray("document_json2")?.length() ?: 0) == 0 -> "Please take a proof of offloading photo."
            else -> null
        }
        if (refusal != null) return JSONObject().put("status", status(false, refusal))
        offloads.add(JSONObject(body.toString()).put("driver_id", userId).put("clock_in_id", clockIn!!.getString("id")))
        return JSONObject().put("status", status(true, "Offload confirmed").put("clock_in_id", clockIn.getString("id")))
    }

    private fun complaintForm(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "") + "&" + exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val fields = query.split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val driverId = fields["driver_id"] ?: ""
        val page = if (exchange.requestMethod == "POST") {
            complaints.add(JSONObject().put("driver_id", driverId).put("complaint", fields["complaint"] ?: ""))
            "<p>Your complaint has been received.</p>"
        } else {
            "<form method=\"post\" action=\"complaint_form.php\"><input type=\"hidden\" name=\"driver_id\" value=\"$driverId\">" +
                "<textarea name=\"complaint\"></textarea><button type=\"submit\">Submit</button></form>"
        }
        reply(exchange, 200, "text/html", "<html><body><h3>Complaint</h3>$page</body></html>".toByteArray())
    }
}

fun main(args: Array<String>) {
    BackendServer.start(args.firstOrNull()?.toInt() ?: BackendServer.DEFAULT_PORT)
    println("Backend stand-in listening on http://127.0.0.1:${args.firstOrNull() ?: BackendServer.DEFAULT_PORT}")
}

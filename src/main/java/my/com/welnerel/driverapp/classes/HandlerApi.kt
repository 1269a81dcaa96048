/*
 * Sends HTTP POST requests and reports each outcome as a two-element array: index 0 is "YES" or
 * "NO", and index 1 is the response body or "". Both public methods follow the same path. They
 * open an HttpURLConnection, write the body, check for status 200, and read the whole response as
 * text. getPostString builds the form-encoded body that httpPost sends. Every failure gives the
 * same ["NO", ""] result, so callers cannot tell a non-200 status from an exception.
 */
package my.com.welnerel.driverapp.classes

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class HandlerApi(var context: Context, var activity: Activity){

    /**
     * Form-encodes postData through getPostString and posts it. Only an exact 200 status counts as
     * success. A 201 or 204, for example, returns ["NO", ""] just as an exception does, so callers
     * should test data[0] before using data[1].
     */
    suspend fun httpPost (urlStr:String, postData: HashMap<String, String>): Array<String> {
        Log.d("Data", "Run")
        val data = arrayOf("", "")
        try {
            var url: URL = URL(urlStr)
            val params: String = getPostString(postData)
            // Content-Length must count UTF-8 bytes, not characters. For example, "é" is one
            // character but two bytes.
            val postDataBytes = params.toByteArray(Charsets.UTF_8)
            var conn: HttpURLConnection? = (url.openConnection() as HttpURLConnection)
            conn?.requestMethod = "POST"
            conn?.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn?.setRequestProperty("Content-Length", postDataBytes.size.toString());
            conn?.setRequestProperty("Accept", "application/json");
            // 300000 ms is five minutes for each read. No connect timeout is set here.
            conn?.readTimeout = 300000//milliseconds
            conn?.doOutput = true
            conn?.doInput = true
            var os: DataOutputStream? = DataOutputStream(conn?.outputStream)

            os?.write(postDataBytes)
            os?.flush()
            os?.close()
            // Reading the response code makes the connection send the request and wait for the
            // status line.
            Log.d("Data", "Response: ${conn?.getResponseCode()}")
            if (conn?.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("Data", "Connection Error")
                conn?.disconnect()
                data[0] = "NO"
                data[1] = ""
                return data
            }

            try {
                val inputStream = conn?.getInputStream()
                var inputStream1 = DataInputStream(inputStream)
                // readText loads the whole body into one String using the platform default
                // charset. Large responses are therefore held entirely in memory.
                val dataString: String = BufferedReader(InputStreamReader(inputStream1)).use { it.readText() }
                conn?.disconnect()
                inputStream1?.close()
                Log.d("Data 1", "${dataString}")
                data[0] = "YES"
                data[1] = dataString
                return data
            } catch (e: Exception) {
                Log.d("Data", "Exception 1")
                e.printStackTrace()
                data[0] = "NO"
                data[1] = ""
                return data
            }
        } catch (e: Exception) {
            Log.d("Data", "Exception 2")
            e.printStackTrace()
            data[0] = "NO"
            data[1] = ""
            return data
        }
    }

    /**
     * Works like httpPost, but sends postData.toString() as UTF-8 JSON text. No Content-Length
     * header is set for this request.
     */
    suspend fun httpPostJson (urlStr:String, postData: JSONObject): Array<String> {
        Log.d("Data", "Run")
        val data = arrayOf("", "")
        try {
            var url: URL = URL(urlStr)
            var conn: HttpURLConnection? = (url.openConnection() as HttpURLConnection)
            conn?.requestMethod = "POST"
            conn?.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn?.setRequestProperty("Accept", "application/json");
            conn?.readTimeout = 300000//milliseconds
            conn?.doOutput = true
            conn?.doInput = true
            var os: OutputStreamWriter? = OutputStreamWriter(conn?.outputStream, "UTF-8")

            os?.write(postData.toString())
            os?.flush()
            os?.close()
            Log.d("Data", "Response: ${conn?.getResponseCode()}")
            if (conn?.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("Data", "Connection Error")
                conn?.disconnect()
                data[0] = "NO"
                data[1] = ""
                return data
            }

            try {
                val inputStream = conn?.getInputStream()
                var inputStream1 = DataInputStream(inputStream)
                val dataString: String = BufferedReader(InputStreamReader(inputStream1)).use { it.readText() }
                conn?.disconnect()
                inputStream1?.close()
                Log.d("Data 1", "${dataString}")
                data[0] = "YES"
                data[1] = dataString
                return data
            } catch (e: Exception) {
                Log.d("Data", "Exception 1")
                e.printStackTrace()
                data[0] = "NO"
                data[1] = ""
                return data
            }
        } catch (e: Exception) {
            Log.d("Data", "Exception 2")
            e.printStackTrace()
            data[0] = "NO"
            data[1] = ""
            return data
        }
    }

    /**
     * Joins the pairs as key=value separated by "&", URL-encoding each key and value. For example,
     * {"a" to "1 2"} gives "a=1+2". Pair order follows HashMap iteration, not insertion order. An
     * empty map gives "".
     */
    private fun getPostString(params: HashMap<String, String>): String {
        var result = StringBuilder()
        var first = true
        for ((key, value) in params) {
            // The first flag places "&" only between pairs, never before the first pair.
            if (first) {
                first = false
            } else {
                result.append("&")
            }
            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"))
        }
        return result.toString()
    }

}

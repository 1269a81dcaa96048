/*
 * Function object for a Void result that logs a fixed success message.
 */
package my.com.welnerel.driverapp

import android.util.Log

internal object LocationUpdateLogger : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Log.d("myapp", "DocumentSnapshot successfully updated!")
    }
}

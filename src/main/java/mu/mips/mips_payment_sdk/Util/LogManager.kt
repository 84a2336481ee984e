/*
 * A singleton wrapper over Android Log that tags messages LogManager and adds a severity emoji.
 */
package mu.mips.mips_payment_sdk.Util

import android.util.Log

class LogManager private constructor() {

    companion object {
        val shared = LogManager()
    }

    fun info(msg: String) {
        Log.i("LogManager", "☘️ $msg")
    }

    fun error(msg: String) {
        Log.e("LogManager", "🚨 $msg")
    }
}

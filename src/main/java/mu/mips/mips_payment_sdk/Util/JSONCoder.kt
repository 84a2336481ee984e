/*
 * Converts between JSON byte arrays and either org.json objects or Gson-mapped classes, reporting
 * failure through the second element of the returned pair instead of throwing.
 */
package mu.mips.mips_payment_sdk.Util

import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class JSONCoder {
    companion object {
        /**
         * Bytes are read as UTF-8, and only JSONException is caught, so malformed text yields
         * (null, exception).
         */
        fun decodeJson(data: ByteArray): Pair<JSONObject?, Exception?> {
            return try {
                val json = JSONObject(String(data))
                Pair(json, null)
            } catch (ex: JSONException) {
                Pair(null, ex)
            }
        }

        fun encodeJson(json: Map<String, Any>): Pair<ByteArray?, Exception?> {
            return try {
                val jsonData = JSONObject(json).toString().toByteArray()
                Pair(jsonData, null)
            } catch (ex: JSONException) {
                Pair(null, ex)
            }
        }

        /**
         * Catches every Exception from Gson, so a type mismatch also comes back as (null,
         * exception) rather than being thrown.
         */
        fun <T> decodeJson(model: Class<T>, data: ByteArray): Pair<T?, Exception?> {
            return try {
                val json = String(data)
                val decodedJson = Gson().fromJson(json, model)
                Pair(decodedJson, null)
            } catch (ex: Exception) {
                Pair(null, ex)
            }
        }

        fun encodeJson(json: Any): Pair<ByteArray?, Exception?> {
            return try {
                val jsonData = Gson().toJson(json).toByteArray()
                Pair(jsonData, null)
            } catch (ex: Exception) {
                Pair(null, ex)
            }
        }
    }
}

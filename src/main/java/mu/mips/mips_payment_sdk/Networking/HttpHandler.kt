/*
 * Performs one blocking HTTP call described by a URLRequest and reports the outcome as a pair
 * instead of throwing. The connection is opened from the request URL and configured with the
 * method, headers and optional body. The status code then decides between returning the body bytes
 * and returning an error, and any exception is caught and returned the same way. Exactly one side
 * of the returned pair is non-null, which callers rely on when they force-unwrap the bytes. The
 * connection is disconnected on every exit path through the finally block.
 */
package mu.mips.mips_payment_sdk.Networking

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection

class HttpHandler{
        companion object{
                fun request(req:URLRequest): Pair<ByteArray?, Exception?> {
                        var connection:HttpURLConnection? = null
                        try {
                                connection = req.url.openConnection() as HttpURLConnection
                                connection.requestMethod = req.method
                                connection.doInput = true;
                                // Output is enabled only when there is a body, so requests without
                                // a body never open an output stream.
                                connection.doOutput = req.body != null

                                for((header, value) in req.headers){
                                        connection.setRequestProperty(header,value)
                                }

                                if(req.body !=null){

                                        connection.outputStream.use { it.write(req.body) }

                                }

                                // Reading responseCode sends the request if it has not been sent
                                // yet; any 2xx status returns the bytes, even an empty body, while
                                // a status such as 404 becomes an error carrying the code.
                                when (val responseCode = connection.responseCode) {
                                        in 200..299 -> {
                                                return Pair(connection.inputStream.readBytes(),null)
                                        }
                                        else -> {
                                                return Pair(null,Exception("$responseCode status code received from network call"))
                                        }
                                }
                        }catch (e:Exception){
                                return Pair(null,e)
                        }
                        finally {
                                connection?.disconnect()
                        }
                }

                // Reads the whole stream and closes it afterwards
                private fun InputStream.readBytes(): ByteArray {
                        val buffer = ByteArrayOutputStream()
                        use { input ->
                                val data = ByteArray(1024)
                                var length: Int
                                // The also call stores the count before the comparison, so -1 at
                                // end of stream stops the loop and each write copies only the
                                // bytes actually read.
                                while (input.read(data).also { length = it } != -1) {
                                        buffer.write(data, 0, length)
                                }
                        }
                        return buffer.toByteArray()
                }

        }

}

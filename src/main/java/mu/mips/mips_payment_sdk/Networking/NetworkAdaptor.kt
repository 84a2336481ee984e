/*
 * Builds the JSON requests for the MIPS payment API, sends them through HttpHandler with HTTP
 * Basic authentication and interprets the replies. checkPaymentStatus asks the confirmation
 * endpoint for an order's data and reports whether the order succeeded, together with the payment
 * mode. getPaymentUrl asks the generator endpoint for a payment-zone URL for a given amount. Both
 * follow the same path: encode a nested map with JSONCoder, POST it, decode the reply, then read
 * fields, logging through LogManager and returning a failure value at the first problem. Both
 * block the calling thread for the network round trip.
 */
package mu.mips.mips_payment_sdk.Networking

import java.net.URL
import java.util.Base64

import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Models.PaymentMode
import mu.mips.mips_payment_sdk.Util.JSONCoder
import mu.mips.mips_payment_sdk.Util.LogManager

/**
 * The constructor is private, so the companion functions are the only entry points.
 */
class NetworkAdaptor private constructor(){
        companion object{

                /**
                 * Returns (true, mode) only when the decoded reply has an order_status equal to
                 * success, ignoring case, and has a payment_method. Encoding, network and decoding
                 * failures are logged and return (false, null).
                 */
                fun checkPaymentStatus(mipsNetworkUrl:MipsNetworkUrls,
                                       merchant:MerchantDetails,
                                       credentials: MerchantCredentials,
                                       orderID:String):Pair<Boolean,PaymentMode?>{
                        // The merchant identifiers travel in the body's authentify block,
                        // separately from the Basic credentials in the header; instruction names
                        // the requested operation.
                        val json = mapOf(
                                "authentify" to mapOf(
                                        "id_merchant" to merchant.sIdMerchant,
                                        "id_entity" to merchant.id_entity,
                                        "id_operator" to merchant.id_operator,
                                        "operator_password" to merchant.operator_password ),
                                "instruction" to "get_order_all_data",
                                "order" to mapOf("id_order" to orderID) )




                        val (body,err) = JSONCoder.encodeJson(json)
                        if(err != null){
                                LogManager.shared.error(err.localizedMessage)
                                return Pair(false,null)
                        }
                        // The URL is built outside any try block, so a malformed
                        // paymentConfirmationUrl throws to the caller instead of returning (false,
                        // null).
                        val req = URLRequest(url = URL(mipsNetworkUrl.paymentConfirmationUrl),
                                             method = "POST",
                                             headers = mapOf("Authorization" to "Basic ${getBasicAuthWithUsernamePassword(credentials.username,credentials.password)}"),
                                             body = body)
                        // HttpHandler turns any non-2xx status into an error, so such replies end
                        // up here as resErr.
                        val (res,resErr) = HttpHandler.request(req)
                        if(resErr != null){
                                LogManager.shared.error(resErr.localizedMessage)
                                return Pair(false,null)
                        }
                        // The forced unwrap relies on HttpHandler always returning bytes whenever
                        // it returns no error.
                        val (decode,decodeErr) = JSONCoder.decodeJson(res!!)
                        if(decodeErr!=null){
                                LogManager.shared.error(decodeErr.localizedMessage)
                                return Pair(false,null)
                        }

                        // decode is nullable, so a null decoded object also counts as not paid.
                        val orderStatus = decode?.getString("order_status") ?: return Pair(false,null)

                        // Lowercasing first lets Success or SUCCESS pass as well.
                        if(orderStatus.lowercase() != "success"){
                                return Pair(false,null)
                        }

                        val paymentMethod = decode.getString("payment_method") ?: return Pair(false,null)

                        // Unknown method names still map to a mode, so a successful order here
                        // always comes with a non-null mode.
                        val paymentMode = getPaymentModeFromStr(paymentMethod)

                        return Pair(true,paymentMode)

                }
                /**
                 * Matches the server strings exactly and with case, so MyT Money maps to myTMoney
                 * while myt money falls through to card, which is the result for any string not
                 * listed.
                 */
                private fun getPaymentModeFromStr(paymentMethod:String):PaymentMode{
                        if(paymentMethod == "card"){
                                return PaymentMode.card;
                        }
                        else if(paymentMethod == "transfer"){
                                return PaymentMode.transfer;
                        }
                        else if(paymentMethod == "juice"){
                                return PaymentMode.juice;
                        }
                        else if(paymentMethod == "MyT Money"){
                                return PaymentMode.myTMoney;
                        }
                        else if(paymentMethod == "Paypal"){
                                return PaymentMode.paypal;
                        }
                        else if(paymentMethod == "POP"){
                                return PaymentMode.pop;
                        }
                        else if(paymentMethod == "blink"){
                                return PaymentMode.blink;
                        }else{
                                return PaymentMode.card;
                        }
                }

                /**
                 * Returns the URL held in answer.payment_zone_data when answer.operation_status is
                 * exactly success, and null otherwise. The whole body sits inside try, so
                 * exceptions, including a malformed URL, are logged and become null.
                 */
                fun getPaymentUrl(networkURL:MipsNetworkUrls,
                                  merchant:MerchantDetails,
                                  credentials: MerchantCredentials,
                                  amount:Amount,
                                  orderID:String): URL? {

                        try {

                                // The currency goes in as the enum's rawValue and the price as an
                                // integer unchanged, so Amount(MAURITIAN_RUPEE, 500) sends
                                // currency MUR and amount 500; the language is fixed to EN and the
                                // touchpoint to native_app.
                                val json = mapOf("authentify" to mapOf(
                                                 "id_merchant" to merchant.sIdMerchant,
                                                 "id_entity" to merchant.id_entity,
                                                 "id_operator" to merchant.id_operator,
                                                 "operator_password" to merchant.operator_password),
                                                 "order" to mapOf("id_order" to orderID,
                                                                  "currency" to amount.currency.rawValue,
                                                                  "amount" to amount.price),
                                                 "iframe_behavior" to mapOf("custom_redirection_url" to "",
                                                                            "language" to "EN"),
                                                 "request_mode" to "simple",
                                                 "touchpoint" to "native_app")


                                val (body,bodyError) = JSONCoder.encodeJson(json)
                                if (bodyError!=null){
                                        LogManager.shared.error(bodyError.localizedMessage)
                                        return null
                                }
                                // POST is passed positionally, which works only while method is
                                // URLRequest's second parameter, the one checkPaymentStatus names
                                // explicitly.
                                val req = URLRequest(url = URL(networkURL.paymentUrlGenerator),
                                                     "POST",
                                                     headers = mapOf("Authorization" to "Basic ${getBasicAuthWithUsernamePassword(credentials.username,credentials.password)}"),
                                                     body=body)


                                val (res,err) = HttpHandler.request(req)

                                if(err != null){
                                        LogManager.shared.error(err.localizedMessage)
                                        return null
                                }
                                val (decode,decodeErr) = JSONCoder.decodeJson(res!!)

                                if(decodeErr!=null){
                                        LogManager.shared.error(decodeErr.localizedMessage)
                                        return null
                                }

                                // The status and the URL are nested inside the answer object, not
                                // at the top level as in checkPaymentStatus.
                                val answer = decode?.getJSONObject("answer") ?: return null

                                val operationStatus = answer.getString("operation_status") ?: return null

                                // Unlike checkPaymentStatus, this comparison is case-sensitive, so
                                // Success is treated as a failure.
                                if(operationStatus != "success"){
                                        return null
                                }

                                val zoneData = answer.getString("payment_zone_data") ?: return null

                                // The URL constructor throws on a malformed string; the catch
                                // below logs that and returns null.
                                return URL(zoneData)

                        }catch (e:Exception){
                                LogManager.shared.error(e.localizedMessage)
                                return null
                        }
                }

                /**
                 * Builds the Basic token: username and password are joined by a colon, encoded as
                 * UTF-8 bytes and then as standard Base64, so user and pass give dXNlcjpwYXNz.
                 */
                private fun getBasicAuthWithUsernamePassword(username:String,password: String):String{
                        val inputString = "${username}:${password}"
                        val data: ByteArray = inputString.toByteArray()
                        return Base64.getEncoder().encodeToString(data)
                }
        }
}

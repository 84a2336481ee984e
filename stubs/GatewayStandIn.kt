/*
 * Stand-in for the payment gateway, which is a billing service that can't be had here. It serves,
 * on 127.0.0.1, the calls that NetworkAdaptor makes, for one merchant and one pair of Basic
 * credentials: the payment-zone call records the order as unpaid and answers the URL of a page for
 * it, and the orders call answers the recorded order's status. Nothing here ever marks an order
 * paid: the gateway answers unpaid. Built with the tests, not shipped in the library.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import org.json.JSONObject

class GatewayStandIn(private val merchant: MerchantDetails, username: String, password: String) {
    class Order(val currency: String, val amount: Int) {
        var status = "unpaid"
        var paymentMethod = ""
    }

    val orders = ConcurrentHashMap<String, Order>()
    private val authorization = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val root get() = "http://127.0.0.1:${server.address.port}"

    /** The gateway's URLs on this stand-in, for MipsNetworkUrls.defaultUrls. */
    val urls get() = MipsNetworkUrls("$root/mipsit.php?c=", "$root/api/orders_management", "$root/api/load_payment_zone")

    init {
        server.createContext("/api/load_payment_zone") { call ->
            val order = authorized(call)?.getJSONObject("order") ?: return@createContext
            val id = order.getString("id_order")
            orders[id] = Order(order.getString("currency"), order.getInt("amount"))
            val answer = JSONObject().put("operation_status", "success").put("payment_zone_data", "$root/pay/$id")
            reply(call, 200, JSONObject().put("answer", answer).toString(), "application/json")
        }
        server.createContext("/api/orders_management") { call ->
            val body = authorized(call) ?: return@createContext
            val order = orders[body.getJSONObject("order").getString("id_order")]
            if (body.getString("instruction") != "get_order_all_data" || order == null) {
                reply(call, 404, "{}", "application/json")
            } else {
                val data = JSONObject().put("order_status", order.status).put("payment_method", order.paymentMethod)
                reply(call, 200, data.toString(), "application/json")
            }
        }
        server.createContext("/pay/") { call ->
            val order = orders[call.requestURI.path.removePrefix("/pay/")]
            if (order == null) reply(call, 404, "No such order", "text/plain")
            else reply(call, 200, "<html><body><p>Pay ${order.amount} ${order.currency}</p>" +
                "<button onclick=\"alert('success')\">Pay</button></body></html>", "text/html")
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The request's JSON body when its credentials and merchant match; else it answers 401 and gives null. */
    private fun authorized(call: HttpExchange): JSONObject? {
        val body = JSONObject(call.requestBody.readBytes().decodeToString())
        val authentify = body.optJSONObject("authentify")
        val matches = call.requestHeaders.getFirst("Authorization") == authorization && authentify != null &&
            authentify.optString("id_merchant") == merchant.sIdMerchant &&
            authentify.optString("id_entity") == merchant.id_entity &&
            authentify.optString("id_operator") == merchant.id_operator &&
            authentify.optString("operator_password") == merchant.operator_password
        if (!matches) reply(call, 401, "{}", "application/json")
        return if (matches) body else null
    }

    private fun reply(call: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        call.responseHeaders.set("Content-Type", type)
        call.sendResponseHeaders(status, bytes.size.toLong())
        call.responseBody.use { it.write(bytes) }
    }
}

package mu.mips.mips_payment_sdk.Networking

import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.Currency
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.PaymentMode
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.GatewayStandIn

class NetworkAdaptorTest {
    @Test
    fun checkPaymentStatusMapsThePaymentMethod() {
        val merchant = MerchantDetails("merchant-1", "entity-1", "operator-1", "operator-secret")
        val credentials = MerchantCredentials("api-user", "api-password")
        val gateway = GatewayStandIn(merchant, "api-user", "api-password").start()
        try {
            NetworkAdaptor.getPaymentUrl(gateway.urls, merchant, credentials, Amount(Currency.MAURITIAN_RUPEE, 350), "order-1")
            // The test expects the upper-case SUCCESS to count as paid, as the screen test does
            // for lower case.
            val order = gateway.orders.getValue("order-1").apply { status = "SUCCESS" }
            // Bitcoin has no mode of its own, and the test expects it to come back as card.
            for ((method, mode) in listOf("POP" to PaymentMode.pop, "juice" to PaymentMode.juice,
                                          "Paypal" to PaymentMode.paypal, "Bitcoin" to PaymentMode.card)) {
                order.paymentMethod = method
                assertEquals(Pair(true, mode), NetworkAdaptor.checkPaymentStatus(gateway.urls, merchant, credentials, "order-1"))
            }
        } finally {
            gateway.stop()
        }
    }
}

/*
 * Enumerates the payment methods that NetworkAdaptor maps from the server's payment_method string.
 */
package mu.mips.mips_payment_sdk.Models

enum class PaymentMode{
        card,juice,transfer,myTMoney,paypal,pop,blink
}

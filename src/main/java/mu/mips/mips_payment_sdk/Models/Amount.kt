/*
 * Pairs a currency with a whole-number price, which NetworkAdaptor sends unchanged as the order
 * amount.
 */
package mu.mips.mips_payment_sdk.Models

class Amount(val currency:Currency,val price: Int) {
}

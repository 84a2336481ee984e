/*
 * Lists the supported currencies, each carrying the code string that is written into payment
 * requests.
 */
package mu.mips.mips_payment_sdk.Models

enum class Currency (val rawValue:String){
        MAURITIAN_RUPEE("MUR")
}

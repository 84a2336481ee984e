/*
 * Groups the three endpoints the SDK calls; the no-argument constructor fills in the MIPS service
 * defaults, which are also exposed through a mutable shared instance.
 */
package mu.mips.mips_payment_sdk.Models

class MipsNetworkUrls(val baseURL:String,val paymentConfirmationUrl:String,val paymentUrlGenerator:String){
        constructor():this("https://go.mips.mu/mipsit.php?c=",
                           "https://api.mips.mu/api/orders_management",
                           "https://my.mips.mu/api/load_payment_zone")

        companion object{
                var defaultUrls = MipsNetworkUrls()
        }
}

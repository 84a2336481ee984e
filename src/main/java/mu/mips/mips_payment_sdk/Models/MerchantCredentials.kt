/*
 * Holds the username and password that gateway requests carry as Basic credentials.
 */
package mu.mips.mips_payment_sdk.Models

class MerchantCredentials(val username:String,val password:String) {
}

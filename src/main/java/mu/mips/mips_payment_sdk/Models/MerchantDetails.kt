/*
 * Holds the four merchant identifiers that NetworkAdaptor copies into every request's authentify
 * block.
 */
package mu.mips.mips_payment_sdk.Models

class MerchantDetails(val sIdMerchant:String,val id_entity:String,val id_operator:String,val operator_password:String) {
}

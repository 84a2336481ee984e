/*
 * Mutable holder of payment fields, each starting as an empty string, zero or an empty map until
 * assigned.
 */
package mu.mips.mips_payment_sdk.Models

class MipsPaymentJSON {
        var idForm:String = ""
        var idOrder:String = ""
        var amount:Int = 0
        var currency:String = ""
        var checksum:String = ""
        var additionalParam:Map<String,String> = mapOf()
}

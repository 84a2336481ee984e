/*
 * Checks that JSONCoder decodes bytes into a MipsPaymentJSON model and encodes one back. Each call
 * returns a pair of result and error, with exactly one of them set. A nested additionalParam
 * object must come through as a map in both directions.
 */
package mu.mips.mips_payment_sdk.Util

import mu.mips.mips_payment_sdk.Models.MipsPaymentJSON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class JSONCoderTest {
    @Test
    fun decodesAModelAndGivesTheErrorForMalformedData() {
        val json = """{"idForm":"form-1","idOrder":"order-1","amount":350,"currency":"MUR","checksum":"c0ffee",
                       "additionalParam":{"note":"gift"}}"""
        val (model, error) = JSONCoder.decodeJson(MipsPaymentJSON::class.java, json.toByteArray())
        assertNull(error)
        assertEquals(listOf("form-1", "order-1", 350, "MUR", "c0ffee", mapOf("note" to "gift")),
                     model!!.run { listOf(idForm, idOrder, amount, currency, checksum, additionalParam) })
        // Truncated JSON must yield a null model with a non-null error rather than throw.
        val (none, malformed) = JSONCoder.decodeJson(MipsPaymentJSON::class.java, """{"idForm":""".toByteArray())
        assertNull(none)
        assertNotNull(malformed)
    }

    @Test
    fun encodesAModelThatDecodesBack() {
        val model = MipsPaymentJSON().apply { idOrder = "order-1"; amount = 350; additionalParam = mapOf("note" to "gift") }
        val (data, error) = JSONCoder.encodeJson(model)
        assertNull(error)
        assertEquals(listOf("order-1", 350, mapOf("note" to "gift")),
                     JSONCoder.decodeJson(MipsPaymentJSON::class.java, data!!).first!!.run { listOf(idOrder, amount, additionalParam) })
    }
}

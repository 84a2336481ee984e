package mu.mips.mips_payment_sdk.Networking

import java.net.URL

/**
 * Describes an HTTP request: target URL, HTTP method, headers and an optional body.
 */
data class URLRequest(
    val url: URL,
    val method: String = "GET",
    val headers: Map<String, String> = mapOf(),
    val body: ByteArray? = null,
)

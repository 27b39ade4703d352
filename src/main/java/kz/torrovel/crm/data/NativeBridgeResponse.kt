/*
 * Result of a native bridge call: success flag with optional URL or error text.
 */
package kz.torrovel.crm.data

data class NativeBridgeResponse(
    val ok: Boolean,
    val url: String? = null,
    val error: String? = null,
)

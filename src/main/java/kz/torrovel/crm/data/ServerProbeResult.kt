/*
 * Records whether a probe reached the server, how many milliseconds it took, and an optional HTTP
 * code or failure kind.
 */
package kz.torrovel.crm.data

data class ServerProbeResult(
    val reachable: Boolean,
    val durationMs: Long,
    val httpCode: Int? = null,
    val failureKind: String? = null
)

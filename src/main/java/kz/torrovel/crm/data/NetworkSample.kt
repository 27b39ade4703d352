package kz.torrovel.crm.data

/** Timing sample of a single network request. */
data class NetworkSample(
    val path: String,
    val durationMs: Long,
    val code: Int,
    val failureKind: String? = null,
    val at: Long = System.currentTimeMillis(),
)

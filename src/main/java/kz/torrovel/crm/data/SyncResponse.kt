/*
 * Sync reply shape; any field left unset stays false, empty or null.
 */
package kz.torrovel.crm.data

data class SyncResponse(
    val ok: Boolean = false,
    val results: List<SyncOperationResult> = emptyList(),
    val error: String? = null,
)

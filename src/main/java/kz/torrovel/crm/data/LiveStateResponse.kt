/*
 * Wraps a live-state reply: a success flag, workspace items and an optional error.
 */
package kz.torrovel.crm.data

data class LiveStateResponse(
    val ok: Boolean = false,
    val items: List<WorkspaceItem> = emptyList(),
    val error: String? = null
)

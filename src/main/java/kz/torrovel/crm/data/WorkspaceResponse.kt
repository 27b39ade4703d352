package kz.torrovel.crm.data

/**
 * Only ok is required; lists default empty, other fields null.
 */
data class WorkspaceResponse(
    val ok: Boolean,
    val branch: ApiBranch? = null,
    val items: List<WorkspaceItem> = emptyList(),
    val summary: AnalyticsSummary? = null,
    val services: List<WorkspaceItem> = emptyList(),
    val error: String? = null
)

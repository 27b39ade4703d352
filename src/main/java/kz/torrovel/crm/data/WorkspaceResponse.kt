package kz.torrovel.crm.data

/**
 * ok defaults to false; lists default empty, other fields null.
 */
data class WorkspaceResponse(
    val ok: Boolean = false,
    val branch: ApiBranch? = null,
    val items: List<WorkspaceItem> = emptyList(),
    val summary: AnalyticsSummary? = null,
    val services: List<WorkspaceItem> = emptyList(),
    val error: String? = null
)

package kz.torrovel.crm.data

/**
 * Internal, so NativeWashFlow.kt can create and read it.
 */
internal data class FlowBase(val item: WorkspaceItem, val queueRef: String?, val sourceTime: Long)

package kz.torrovel.crm.data

/**
 * Private to this file, so no other file can create or read it.
 */
private data class FlowBase(val item: WorkspaceItem, val queueRef: String?, val sourceTime: Long)

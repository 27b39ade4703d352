/*
 * The sync outcome for one operation, matched by id, where error defaults to null.
 */
package kz.torrovel.crm.data

data class SyncOperationResult(val id: String, val ok: Boolean, val error: String? = null)

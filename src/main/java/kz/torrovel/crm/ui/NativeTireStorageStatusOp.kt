/*
 * Records a tire-storage set_status operation through cache.saveApiOperation, returning its
 * String.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

internal suspend fun nativeTireStorageStatusOp(
    cache: NativeCache,
    branch: Long,
    id: String,
    next: String,
    ownerState: MutableState<String>,
): String {
    // The owner is read at call time, and id 42 gives the key tire-storage:42.
    return cache.saveApiOperation(ownerState.value, branch, "tire-storage", "Комплект шин №" + id + " · " + next, "tire-storage:$id", mapOf("action" to "set_status", "id" to id, "status" to next))
}

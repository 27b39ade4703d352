/*
 * Records a tire-storage create request through NativeCache.saveApiOperation and returns the
 * string that call gives back.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

internal class TireStorageSaveOperation(
    private val cache: NativeCache,
    private val branch: Long,
    private val fields: Map<String, String>,
    private val ownerState: MutableState<String>,
    private val draftState: MutableState<TireIntakeDraft>,
) {
    /**
     * Owner and draft are read from their states at call time, not at construction, so the latest
     * plate and draft id are used.
     */
    suspend operator fun invoke(): String {
        return cache.saveApiOperation(
            ownerState.value,
            branch,
            "tire-storage",
            "Приём шин · ${draftState.value.plate}",
            "tire-storage:create:${draftState.value.id}",
            fields
        )
    }
}

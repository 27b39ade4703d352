/*
 * Fetches the client directory for a branch after a half-second wait and stores the results in the
 * caller's shared state. It sets cacheNotice when the request fails or returns not ok.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.WorkspaceItem

suspend fun CoroutineScope.nativeDirectoryLoad(
    demoSession: Boolean,
    workVehicles: Boolean,
    api: MobileApi,
    bearer: String,
    branchId: Long,
    search: MutableState<String>,
    clients: MutableState<List<WorkspaceItem>>,
    nativeCache: NativeCache,
    cacheNotice: MutableState<Boolean>,
) {
    // Demo sessions and the vehicle view load nothing here.
    if (demoSession || workVehicles) return
    delay(500)
    try {
        val data = api.workspace(bearer, branchId, "clients", search.value)
        if (data.ok) {
            clients.value = data.items
            // Only unfiltered results are cached, and the write runs off the main thread.
            if (search.value.isBlank()) withContext(Dispatchers.IO) { nativeCache.put("clients", data) }
            cacheNotice.value = false
        } else {
            cacheNotice.value = true
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: Exception) {
        cacheNotice.value = true
    }
}

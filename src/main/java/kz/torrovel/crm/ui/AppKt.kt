/*
 * Fills a Compose list state with the workspace items cached under the "clients" key, reading the
 * cache on the IO dispatcher.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.WorkspaceItem
import kz.torrovel.crm.data.WorkspaceResponse

suspend fun loadNativeDirectory(
    demo: Boolean,
    vehicles: Boolean,
    cache: NativeCache,
    list: MutableState<List<WorkspaceItem>>,
) {
    // Cached clients are only loaded outside demo mode and the vehicles view.
    if (demo || vehicles) return
    val items = withContext(Dispatchers.IO) {
        val cached = cache.get("clients", WorkspaceResponse::class.java)
        // A missing cache entry becomes an empty list, so the state is cleared rather than left
        // stale.
        cached?.items ?: emptyList()
    }
    list.value = items
}

/*
 * Stores a workspace response under the requests key, so it stays separate from the cached bays.
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.WorkspaceResponse

internal fun cacheRequests(cache: NativeCache, workspace: WorkspaceResponse) {
    cache.put("requests", workspace)
}

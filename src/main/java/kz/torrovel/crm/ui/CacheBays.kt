/*
 * Stores a workspace response in the cache under the bays key.
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.WorkspaceResponse

internal fun cacheBays(cache: NativeCache, workspace: WorkspaceResponse) {
    cache.put("bays", workspace)
}

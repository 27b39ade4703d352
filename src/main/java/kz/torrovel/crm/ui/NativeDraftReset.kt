/*
 * Resets the cached draft by overwriting it with a default-constructed NativeDraft.
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeDraft

private suspend fun nativeDraftReset(localCache: NativeCache) = localCache.put(NativeDraft())

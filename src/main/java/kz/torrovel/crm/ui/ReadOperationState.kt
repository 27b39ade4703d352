/*
 * Fetches one operation's state string from the cache by owner, branch and id.
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.NativeCache

private suspend fun readOperationState(cache: NativeCache, owner: String, branch: Long, id: String): String = cache.state(owner, branch, id)

/*
 * Hands a response to the cache under a key the caller chooses.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

suspend fun cacheResponse(cache: NativeCache, key: String, r: JsonObject) {
    cache.put(key, r)
}

/*
 * Stores a JsonObject response in NativeCache under the given key.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

suspend fun storeCachedResponse(cache: NativeCache, key: String, response: JsonObject) {
  cache.put(key, response)
}

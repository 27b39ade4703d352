/*
 * Reads the value cached under the given key back as a JsonObject.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

suspend fun oldCachedResponse(cache: NativeCache, key: String) = cache.get(key, JsonObject::class.java)

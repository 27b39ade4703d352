/*
 * Reads a cached JsonObject from NativeCache under the given key.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

suspend fun loadCachedResponse(cache: NativeCache, key: String) = cache.get(key, JsonObject::class.java)

/*
 * Suspending wrapper that hands the key and JsonObject straight to NativeCache.put.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

internal suspend fun NativeCache.cachePutJson(key: String, value: JsonObject) {
  put(key, value)
}

/*
 * Puts a phone lookup's full result into the cache under "lookup:" plus NativeLookup.key("phone",
 * phone).
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeLookup

suspend fun cachePhoneLookup(cache: NativeCache, phone: String, all: JsonObject) {
    cache.put("lookup:" + NativeLookup.key("phone", phone), all)
}

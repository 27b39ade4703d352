/*
 * Puts a plate lookup's linked result into the cache; the key uses v's plate_kind, or "kz" when
 * that is blank.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeLookup

suspend fun cachePlateLookup(cache: NativeCache, plate: String, v: JsonObject, linked: JsonObject) {
    cache.put("lookup:" + NativeLookup.key("plate", plate, NativeLookup.text(v, "plate_kind").ifBlank { "kz" }), linked)
}

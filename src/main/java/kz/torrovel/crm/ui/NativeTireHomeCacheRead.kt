package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

/**
 * Reads the cached tire storage summary.
 */
suspend fun nativeTireHomeCacheRead(cache: NativeCache): JsonObject? = cache.get(
    "tire-storage",
    JsonObject::class.java)

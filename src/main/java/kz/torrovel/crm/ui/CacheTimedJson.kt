package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

// Replies saved with the time they were saved, for screens that reuse them only while fresh. The
// cache is already scoped to the owner and branch, so the bearer and branch add nothing to the key.

/** The reply saved under key, or null when there is none, it is older than maxAgeMs, or clear ran after it. */
internal fun NativeCache.load(bearer: String, key: String, maxAgeMs: Long, branch: Long): JsonObject? {
    val saved = get("timed:$key", JsonObject::class.java) ?: return null
    val at = saved.get("at")?.asLong ?: return null
    val cleared = get("timed-cleared", JsonObject::class.java)?.get("at")?.asLong ?: 0L
    if (at < cleared || System.currentTimeMillis() - at > maxAgeMs) return null
    return saved.getAsJsonObject("json")
}

internal fun NativeCache.save(bearer: String, key: String, json: JsonObject, branch: Long) {
    put("timed:$key", JsonObject().apply { addProperty("at", System.currentTimeMillis()); add("json", json) })
}

/** Makes every reply saved so far stale. */
internal fun NativeCache.clear(bearer: String) {
    put("timed-cleared", JsonObject().apply { addProperty("at", System.currentTimeMillis()) })
}

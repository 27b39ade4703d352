/*
 * Typed read from NativeCache that asks for the value under key as a Gson JsonObject.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

internal suspend fun NativeCache.cacheGetJson(key: String): JsonObject? = get(key,
    JsonObject::class.java)

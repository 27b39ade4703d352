/*
 * Returns the dashboard JSON cached under the "data" key, or null.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

suspend fun nativeTireDashboardCachedData(cache: NativeCache): JsonObject? = cache.get("data", JsonObject::class.java)

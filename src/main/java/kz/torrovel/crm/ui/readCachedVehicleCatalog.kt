/*
 * Reads the vehicle catalog from the cache key "vehicle-catalog" as a nullable JsonObject.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

private suspend fun readCachedVehicleCatalog(cache: NativeCache): JsonObject? {
    return cache.get("vehicle-catalog", JsonObject::class.java)
}

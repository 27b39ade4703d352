/*
 * Returns the cached "regulations" entry as a JsonObject, or null.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

internal suspend fun NativeRegulationsCacheLoad(`$cache`: NativeCache): JsonObject? {
    return `$cache`.get("regulations", JsonObject::class.java)
}

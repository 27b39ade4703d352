/*
 * Reads the booking draft back from the cache key "draft".
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.NativeCache

suspend fun nativeTirePlannerLoadDraft(cache: NativeCache): TireBookingDraft? {
    return cache.get("draft", TireBookingDraft::class.java)
}

/*
 * Stores the current booking draft under "draft", where nativeTirePlannerLoadDraft reads it.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

suspend fun nativeTirePlannerSaveDraft(cache: NativeCache, bookingDraft: MutableState<TireBookingDraft>) {
    cache.put("draft", bookingDraft.value)
}

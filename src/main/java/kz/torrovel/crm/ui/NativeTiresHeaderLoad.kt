/*
 * Wraps nativeTiresContentLoad under a header-load name, so list headers such as the refresh
 * button share the same loader. It adds no logic of its own, and all state holders are filled by
 * the delegate.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

internal suspend fun nativeTiresHeaderLoad(
    ownerScope: String,
    context: Context,
    branch: Long,
    api: MobileApi,
    bearer: String,
    initialAppointmentId: Long,
    busyState: MutableState<Boolean>,
    cacheState: MutableState<NativeCache?>,
    ownerState: MutableState<String>,
    draftKey: String,
    draftState: MutableState<TireDraft>,
    formState: MutableState<JsonObject?>,
    jobsState: MutableState<JsonObject?>,
    outboxSnapshotState: MutableState<NativeJournalSnapshot?>,
    draftReadyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
) {
    // Every argument is passed by position in the order received, so reordering either signature
    // silently swaps same-typed values such as the MutableState<JsonObject?> holders or the String
    // keys.
    nativeTiresContentLoad(
        ownerScope,
        context,
        branch,
        api,
        bearer,
        initialAppointmentId,
        busyState,
        cacheState,
        ownerState,
        draftKey,
        draftState,
        formState,
        jobsState,
        outboxSnapshotState,
        draftReadyState,
        messageState,
    )
}

/*
 * Reloads the tires screen by passing every argument unchanged, in the same order, to
 * nativeTiresContentLoad, so it runs exactly that load with the same shared states.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

internal suspend fun reloadTires(
    ownerScope: String,
    context: Context,
    branch: Long,
    api: MobileApi,
    bearer: String,
    initialAppointmentId: Long,
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    owner: MutableState<String>,
    draftKey: String,
    draft: MutableState<TireDraft>,
    form: MutableState<JsonObject?>,
    jobs: MutableState<JsonObject?>,
    outboxSnapshot: MutableState<NativeJournalSnapshot?>,
    draftReady: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Arguments go by position, so this order must match nativeTiresContentLoad's signature;
    // swapping two same-typed MutableState parameters would still compile but mix up the states.
    nativeTiresContentLoad(ownerScope, context, branch, api, bearer, initialAppointmentId, busy, cache, owner, draftKey, draft, form, jobs, outboxSnapshot, draftReady, message)
}

/*
 * Hands the form fields to enqueue as a tire-request. Only when enqueue returns true does it reset
 * the draft, save the empty draft to the cache on the IO dispatcher, clear the creating flag, and
 * report a consumed appointment.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

internal suspend fun submitTire(
    fields: Map<String, String>,
    initialAppointmentId: Long,
    onAppointmentConsumed: () -> Unit,
    draft: MutableState<TireDraft>,
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    branch: Long,
    owner: MutableState<String>,
    message: MutableState<String?>,
    outboxSnapshot: MutableState<NativeJournalSnapshot?>,
    context: Context,
    ownerScope: String,
    api: MobileApi,
    bearer: String,
    draftKey: String,
    form: MutableState<JsonObject?>,
    jobs: MutableState<JsonObject?>,
    draftReady: MutableState<Boolean>,
    creating: MutableState<Boolean>,
) {
    // The key comes from the draft id, so resubmitting the same draft reuses one key.
    val idempotencyKey = "tire:create:${draft.value.id}"
    val title = "Заявка шиномонтажа · ${draft.value.client.plate}"
    if (!enqueue(busy, cache, branch, owner, message, outboxSnapshot, context, ownerScope, api, bearer, initialAppointmentId, draftKey, draft, form, jobs, draftReady, "tire-request", idempotencyKey, title, fields)) return
    draft.value = TireDraft()
    withContext(Dispatchers.IO) { putDraftToCache(draftKey, cache, draft) }
    creating.value = false
    // Zero or a negative id means no appointment was passed in.
    if (initialAppointmentId > 0) onAppointmentConsumed()
}

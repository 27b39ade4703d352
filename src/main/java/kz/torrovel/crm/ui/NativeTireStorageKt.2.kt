package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeJournalSync
import kz.torrovel.crm.data.NativeTireRules

// Saves the tire intake draft to the local journal, refreshes the outbox and reloads the screen data.
private fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    draft: MutableState<TireIntakeDraft>,
    cache: NativeCache,
    branch: Long,
    owner: MutableState<String>,
    message: MutableState<String>,
    outboxSnapshot: MutableState<NativeJournalSnapshot>,
    context: Context,
    intake: MutableState<Boolean>,
    ownerScope: String,
    api: MobileApi,
    bearer: String,
    data: MutableState<JsonObject>,
    draftReady: MutableState<Boolean>,
) {
    scope.launch {
        busy.value = true
        try {
            // Flags are sent as strings. Note that custom_vehicle uses "" rather than "0" when
            // off.
            val payload = mapOf(
                "action" to "create_intake",
                "customer_name" to draft.value.customerName.trim(),
                "phone" to draft.value.phone,
                "iin" to draft.value.iin,
                "identity_document_type" to draft.value.identityDocumentType,
                "identity_document_number" to draft.value.identityDocumentNumber,
                "identity_issued_at" to draft.value.identityIssuedAt,
                "identity_expires_at" to draft.value.identityExpiresAt,
                "identity_issued_by" to draft.value.identityIssuedBy,
                "residence_address" to draft.value.residenceAddress,
                "identity_consent" to if (draft.value.identityConsent) "1" else "0",
                "phone_country" to (NativeTireRules.phoneCountry(draft.value.phone) ?: ""),
                "plate_format" to draft.value.plateFormat,
                "plate_country" to draft.value.plateCountry,
                "plate_nonstandard" to if (draft.value.nonstandard) "1" else "0",
                "custom_vehicle" to if (draft.value.customVehicle) "1" else "",
                "custom_make" to draft.value.customMake,
                "custom_model" to draft.value.customModel,
                "plate_kind" to draft.value.plateKind,
                "plate_number" to draft.value.plate.uppercase(Locale.ROOT),
                "make_id" to draft.value.makeId,
                "model_id" to draft.value.modelId,
                "vehicle_type_id" to draft.value.vehicleTypeId,
                "tire_season" to draft.value.season,
                "wheel_set_type" to draft.value.wheelSetType,
                "brand" to draft.value.brand,
                "model" to draft.value.tireModel,
                "tire_size_id" to draft.value.tireSizeId,
                "quantity" to draft.value.quantity,
                "storage_location" to draft.value.location.trim(),
                "received_at" to draft.value.receivedAt,
                "storage_until" to draft.value.storageUntil,
                "storage_price" to draft.value.storagePrice,
                "estimated_value" to draft.value.estimatedValue,
                "condition_notes" to draft.value.condition,
                "notes" to draft.value.notes,
                "tire_photo_path" to draft.value.photoPath,
            )
            val journalId: String = withContext(Dispatchers.IO) {
                cache.enqueueJournal(branch, owner.value, payload, draft.value.photoPath)
            }
            message.value = "Приём сохранён на телефоне. Отправка выполняется автоматически."
            // This first read shows the queued entry in the outbox before the sync call runs.
            outboxSnapshot.value = withContext(Dispatchers.IO) {
                cache.journalSnapshot(branch, owner.value)
            }
            withContext(Dispatchers.IO) {
                NativeJournalSync.syncNow(context)
            }
            // Re-read the outbox after the sync attempt to see whether the intake was rejected.
            outboxSnapshot.value = withContext(Dispatchers.IO) {
                cache.journalSnapshot(branch, owner.value)
            }
            // The intake is found in the re-read outbox by the id returned from enqueueJournal. If
            // no entry matches, or its state is not "rejected", the intake counts as accepted.
            val entry = outboxSnapshot.value.entries.firstOrNull { it.journal.id == journalId }
            // A rejected intake keeps the draft and the intake form open so the user can correct
            // it. The message is the stored error for this id, or empty if none is recorded.
            if (entry?.state == "rejected") {
                message.value = outboxSnapshot.value.errors[journalId] ?: ""
                return@launch
            }
            // The draft is reset and the empty draft is persisted, so the submitted data is not
            // restored the next time the form opens.
            draft.value = TireIntakeDraft()
            withContext(Dispatchers.IO) {
                cache.saveTireIntakeDraft(draft.value)
            }
            intake.value = false
            load(ownerScope, api, bearer, branch, busy, owner, cache, data, draft, outboxSnapshot, draftReady, message)
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so it stops the job instead of being shown as a
            // save error below.
            throw e
        } catch (e: Exception) {
            message.value = e.message ?: "Не удалось сохранить приём"
        } finally {
            // This runs on success, on early return after a rejection, and on error, so busy is
            // always cleared.
            busy.value = false
        }
    }
}

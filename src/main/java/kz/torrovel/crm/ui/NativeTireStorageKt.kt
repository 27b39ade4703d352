/*
 * Runs the two save flows of a tire storage screen (a status change for one record, and a new
 * intake from the draft) and builds its list items and detail dialog. Both flows keep the same
 * order: mark busy, write the action to the local journal on Dispatchers.IO, show a saved-on-phone
 * message, read the outbox snapshot, call the flush helper, read the snapshot again, and stop on a
 * "rejected" entry or else reload through load. They share the caller's MutableState holders, and
 * busy is cleared in finally on every exit. tireStorageItems and TireStorageCard only render
 * JsonObject fields passed in by the caller.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import java.util.Locale
import kz.torrovel.crm.data.NativeTireRules
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Queues a status change for the storage record [id] in the local outbox, refreshes the outbox
 * snapshot and reloads the screen, unless the queued action has already been rejected.
 */
internal fun nativeTireStorageContentStatus(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    cache: NativeCache,
    branch: Long,
    ownerState: MutableState<String>,
    messageState: MutableState<String>,
    outboxSnapshotState: MutableState<NativeJournalSnapshot>,
    context: Context,
    ownerScope: String,
    api: MobileApi,
    bearer: String,
    dataState: MutableState<JsonObject?>,
    draftState: MutableState<TireIntakeDraft>,
    draftReadyState: MutableState<Boolean>,
    id: String,
    next: String,
) {
    // The coroutine runs on the scope's own dispatcher, where the state writes happen. Only the
    // journal write, the snapshot reads and the flush are moved to Dispatchers.IO.
    scope.launch {
        // load also receives busyState, but the finally block writes false last. This covers a
        // normal finish, the early return on rejection, an error and cancellation.
        busyState.value = true
        try {
            // Journal id of the queued action
            val journalId = withContext(Dispatchers.IO) {
                // The id returned here is the only key later used to find this action's outbox
                // entry and its error text.
                nativeTireStorageStatusOp(cache, branch, id, next, ownerState)
            }
            // The message is set before the flush, so the user sees it even while the flush runs.
            // A later exception replaces it in the catch block.
            messageState.value = "Сохранено на телефоне. Отправка выполняется автоматически."
            // The first read shows the newly queued action in the outbox before the flush, which
            // may take time.
            outboxSnapshotState.value = withContext(Dispatchers.IO) {
                nativeTireStorageStatusSnapshot1(cache, branch, ownerState)
            }
            withContext(Dispatchers.IO) {
                nativeTireStorageStatusFlush(context)
            }
            // The second read picks up whatever state the flush left for the entries.
            outboxSnapshotState.value = withContext(Dispatchers.IO) {
                nativeTireStorageStatusSnapshot3(cache, branch, ownerState)
            }
            // If no entry has this id, entry is null and the check below is false, so the flow
            // goes on to reload.
            val entry = outboxSnapshotState.value.entries.firstOrNull { it.journal.id == journalId }
            if (entry?.state == "rejected") {
                // orEmpty turns a missing error into "", so the message becomes blank rather than
                // null. Returning here skips load, and the screen data stays as it was.
                messageState.value = outboxSnapshotState.value.errors[journalId].orEmpty()
                return@launch
            }
            // load runs inside the try, so its exceptions also end up in messageState.
            load(
                ownerScope,
                api,
                bearer,
                branch,
                busyState,
                ownerState,
                cache,
                dataState,
                draftState,
                outboxSnapshotState,
                draftReadyState,
                messageState,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic Exception branch does not report it as a
            // failed save, and cancellation keeps propagating. On the JVM, kotlinx's
            // CancellationException is this same class.
            throw e
        } catch (e: Exception) {
            // A fixed fallback is used when the exception has no message.
            messageState.value = e.message ?: "Не удалось сохранить действие"
        } finally {
            busyState.value = false
        }
    }
}

// Saves the tire intake draft to the local journal, refreshes the outbox and reloads the screen data.
internal fun submit(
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
    data: MutableState<JsonObject?>,
    draftReady: MutableState<Boolean>,
) {
    scope.launch {
        busy.value = true
        try {
            // Booleans are sent as "1"/"0", except custom_vehicle, which is "1" or "". The name
            // and storage location are trimmed. The plate is uppercased with Locale.ROOT so the
            // result does not depend on the device language, so "a123bc" becomes "A123BC". A null
            // phoneCountry result becomes "".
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
                // The operation is built and invoked at once through its invoke operator. It also
                // receives the draft holder, and it returns the journal id used for the rejection
                // check.
                TireStorageSaveOperation(cache, branch, payload, owner, draft)()
            }
            message.value = "Приём сохранён на телефоне. Отправка выполняется автоматически."
            outboxSnapshot.value = withContext(Dispatchers.IO) {
                nativeTireStorageSubmitSnapshot1(cache, branch, owner)
            }
            withContext(Dispatchers.IO) {
                nativeTireStorageSubmitFlush(context)
            }
            // Re-read the outbox after the sync attempt to see whether the intake was rejected.
            outboxSnapshot.value = withContext(Dispatchers.IO) {
                nativeTireStorageSubmitSnapshot3(cache, branch, owner)
            }
            // The intake is found in the re-read outbox by the id returned by the save operation. If
            // no entry matches, or its state is not "rejected", the intake counts as accepted.
            val entry = outboxSnapshot.value.entries.firstOrNull { it.journal.id == journalId }
            if (entry?.state == "rejected") {
                // On rejection the draft and the open intake are kept unchanged, so the user can
                // correct the data and submit again.
                message.value = outboxSnapshot.value.errors[journalId] ?: ""
                return@launch
            }
            // The draft is reset only on the non-rejected path and before
            // nativeTireStorageSubmitDraft runs, so that call sees the new empty TireIntakeDraft.
            draft.value = TireIntakeDraft()
            withContext(Dispatchers.IO) {
                nativeTireStorageSubmitDraft(cache, draft)
            }
            // intake is set to false only after a save that was not rejected, just before the
            // reload.
            intake.value = false
            load(ownerScope, api, bearer, branch, busy, owner, cache, data, draft, outboxSnapshot, draftReady, message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The fallback text here differs from the status flow's, so each failure names its own
            // action.
            message.value = e.message ?: "Не удалось сохранить приём"
        } finally {
            busy.value = false
        }
    }
}

// An open panel is closed first; only otherwise the action runs.
private fun onHeaderAction(
    action: () -> Unit,
    showFilters: MutableState<Boolean>
) {
    // With filters open, one tap only closes them, and a second tap runs the action.
    if (showFilters.value) {
        showFilters.value = false
    } else {
        action()
    }
}

/**
 * The header item always comes first under the fixed key "header". Rows follow in tireSets order,
 * and the empty item is added only when the list has no sets.
 */
internal fun LazyListScope.tireStorageItems(
    tireSets: List<JsonObject>,
    header: @Composable LazyItemScope.() -> Unit,
    tireSetRow: @Composable LazyItemScope.(JsonObject) -> Unit,
    empty: @Composable LazyItemScope.() -> Unit
) {
    item(key = "header") { header() }
    // The "tire-set:" prefix keeps row keys apart from "header" and "empty". Lazy lists require
    // distinct keys, so each set's id text must be unique within tireSets.
    items(tireSets, key = { "tire-set:${it.text("id")}" }) { tireSetRow(it) }
    // The empty placeholder comes after the header, so the header stays visible with no data.
    if (tireSets.isEmpty()) {
        item(key = "empty") { empty() }
    }
}

/**
 * The dialog has a single button, and both it and dismissal call onClose. The body scrolls and is
 * capped at 620 dp high.
 */
@Composable
internal fun TireStorageCard(item: JsonObject, statusLabel: String, onClose: () -> Unit, onContract: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClose) { Text("Закрыть") }
        },
        title = { Text("Хранение шин") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(item.text("plate_number"), fontWeight = FontWeight.Black, fontSize = 22.sp)
                Text(statusLabel)
                Text("${item.text("make_text")} ${item.text("model_text")} · ${item.text("full_name")}")
                Text("${item.text("brand")} ${item.text("model")} · ${item.text("size_text")} · ${item.text("quantity")} шт.")
                HorizontalDivider()
                Text("Ячейка: ${item.text("storage_location")}", fontWeight = FontWeight.Bold)
                Text("Срок хранения: ${item.text("received_at")} → ${item.text("storage_until")}")
                Text("Стоимость: ${item.text("storage_price")} ₸")
                Text("Фото: ${item.text("photo_count")}")
                HorizontalDivider()
                Text("Журнал операций", fontWeight = FontWeight.Bold)
                // ifBlank shows "не зафиксировано" when no receiver is recorded. The preparer and
                // issuer lines below use the same rule.
                Text("Принял: ${item.text("received_by").ifBlank { "не зафиксировано" }}")
                Text("Дата приёмки: ${item.text("received_at")}")
                // The preparation lines appear only when prepared_at is non-blank. A blank
                // prepared_by on its own still shows the placeholder.
                if (item.text("prepared_at").isNotBlank()) {
                    Text("Подготовил: ${item.text("prepared_by").ifBlank { "не зафиксировано" }}")
                    Text("Подготовлено: ${item.text("prepared_at")}")
                }
                // The issue block is keyed on issued_at, but the time shown prefers
                // issued_event_at and falls back to issued_at when that is blank.
                if (item.text("issued_at").isNotBlank()) {
                    Text("Выдал: ${item.text("issued_by").ifBlank { "не зафиксировано" }}", fontWeight = FontWeight.Bold)
                    Text("Выдано: ${item.text("issued_event_at").ifBlank { item.text("issued_at") }}")
                }
                // The contract button appears only when contract_id is non-blank. onContract takes
                // no argument, so the caller must already know which item is shown.
                if (item.text("contract_id").isNotBlank()) {
                    OutlinedButton(onClick = onContract, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Открыть фото приёмки / договор ${item.text("contract_id")}")
                    }
                }
            }
        }
    )
}

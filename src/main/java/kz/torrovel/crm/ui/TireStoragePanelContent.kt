/*
 * Compose panel that shows one tire-storage record, read from the item JSON, and offers the
 * state-change buttons that fit its status. A "stored" record gets one button and a "ready" record
 * gets issue and cancel buttons. An "issued" record instead shows who issued it and when. Each
 * action object is built inside remember and passed to its button as the onClick handler. The
 * caller owns the shared MutableState holders, such as busy, message, data, draft and outbox
 * snapshot, and they are handed to every action. busyState also disables the buttons.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

@Composable
internal fun ColumnScope.NativeTireStorageItemPanel(
    item: JsonObject,
    status: String,
    scope: CoroutineScope,
    cache: NativeCache,
    ownerState: MutableState<String>,
    branch: Long,
    outboxSnapshotState: MutableState<NativeJournalSnapshot>,
    context: Context,
    ownerScope: String,
    dataState: MutableState<JsonObject?>,
    draftState: MutableState<TireIntakeDraft>,
    draftReadyState: MutableState<Boolean>,
    api: MobileApi,
    bearer: String,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    selectedSetState: MutableState<JsonObject?>,
    contractMediaState: MutableState<PrivateMedia?>,
) {
        Row(Modifier.fillMaxWidth()) {
            Text(text(item, "plate_number"), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The status code is looked up in the "status_labels" object of the loaded data. The
            // raw code is shown when dataState holds null or that object is absent.
            Text(dataState.value?.getAsJsonObject("status_labels")?.let { text(it, status) } ?: status)
        }
        Text("${text(item, "make_text")} ${text(item, "model_text")} · ${text(item, "full_name")}")
        Text(
            "${text(item, "brand")} ${text(item, "model")} · " +
                text(item, "size_text") + " · " +
                text(item, "quantity") + " шт.",
        )
        Text("Ячейка: ${text(item, "storage_location")}", fontWeight = FontWeight.Bold)
        Text("Срок: ${text(item, "received_at")} → ${text(item, "storage_until")}")
        // A blank contract number is shown as the placeholder text instead of an empty field.
        val contractNumber = text(item, "contract_no").ifBlank { "не оформлен" }
        Text("Фото: ${text(item, "photo_count")} · Договор: $contractNumber")
        if (status == "issued") {
            val issuedBy = text(item, "issued_by").ifBlank { "не зафиксировано" }
            Text("Выдал: $issuedBy", fontWeight = FontWeight.Bold)
            // Prefers issued_event_at and falls back to issued_at only when the first is blank, so
            // a record with only issued_at still shows a time.
            val issuedAt = text(item, "issued_event_at").ifBlank { text(item, "issued_at") }
            Text("Дата и время: $issuedAt")
        }
        // Only "stored" and "ready" get state-change buttons. Any other status, including
        // "issued", skips both branches.
        if (status == "stored") {
            // The keys make remember rebuild the action whenever any listed dependency or the item
            // changes. Otherwise the same instance is reused across recompositions.
            val release = remember(
                scope, cache, ownerState, branch, outboxSnapshotState, context, ownerScope,
                dataState, draftState, draftReadyState, api, bearer, item,
            ) {
                MarkReadyAction(
                    item,
                    scope,
                    busyState,
                    cache,
                    branch,
                    ownerState,
                    messageState,
                    outboxSnapshotState,
                    context,
                    ownerScope,
                    api,
                    bearer,
                    dataState,
                    draftState,
                    draftReadyState,
                )
            }
            // The button is disabled while busyState is true, so the action cannot be started
            // again during that time.
            Button(
                release,
                enabled = !busyState.value,
            ) { Text("Снято, готово к выдаче") }
        } else if (status == "ready") {
            val issue = remember(
                scope, cache, ownerState, branch, outboxSnapshotState, context, ownerScope,
                dataState, draftState, draftReadyState, api, bearer, item,
            ) {
                MarkIssuedAction(
                    item,
                    scope,
                    busyState,
                    cache,
                    branch,
                    ownerState,
                    messageState,
                    outboxSnapshotState,
                    context,
                    ownerScope,
                    api,
                    bearer,
                    dataState,
                    draftState,
                    draftReadyState,
                )
            }
            // Both conditions must hold: not busy, and contract_status exactly "active". For
            // example, contract_status "draft" disables the button and shows the note below.
            Button(
                issue,
                enabled = !busyState.value &&
                    text(item, "contract_status") == "active",
            ) { Text("Выдать клиенту") }
            // This uses the same test as the enabled flag, so the note appears exactly when
            // issuing is blocked by the contract.
            if (text(item, "contract_status") != "active") {
                Note("Клиент должен подписать договор в NaRa ID перед выдачей.")
            }
            // The cancel action appears only in the "ready" branch, next to the issue button, and
            // is built with the same keys.
            val cancel = remember(
                scope, cache, ownerState, branch, outboxSnapshotState, context, ownerScope,
                dataState, draftState, draftReadyState, api, bearer, item,
            ) {
                MarkStoredAction(
                    item,
                    scope,
                    busyState,
                    cache,
                    branch,
                    ownerState,
                    messageState,
                    outboxSnapshotState,
                    context,
                    ownerScope,
                    api,
                    bearer,
                    dataState,
                    draftState,
                    draftReadyState,
                )
            }
            TextButton(
                cancel,
                enabled = !busyState.value,
            ) { Text("Отменить запись") }
        }
        // This button is shown for every status and is rebuilt only when the item changes.
        val openSet = remember(item) { SetSelectedSetAction(item, selectedSetState) }
        OutlinedButton(
            openSet,
            Modifier.fillMaxWidth(),
        ) { Text("Полный комплект · v2") }
        // The contract button appears only when contract_id is non-blank. Its label is composed
        // inside the TireStorageContractLabel scope.
        if (text(item, "contract_id").isNotBlank()) {
            val usage = remember(item) { ContractMediaAction(item, contractMediaState) }
            TextButton(
                usage,
            ) { with(TireStorageContractLabel(item)) { content() } }
        }
}

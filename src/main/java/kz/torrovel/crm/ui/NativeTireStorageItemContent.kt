/*
 * Builds the tire storage screen's list content. A header item carries back, intake and load
 * controls, plus a progress bar and a status note. A row class casts each list element to a
 * JsonObject, reads its status and passes both, with every shared state and service, to
 * NativeTireStorageItemPanel inside a Panel. Header and rows share the busy and message states:
 * while busy is true, the intake and load buttons are disabled and the progress bar shows, and
 * load reports back through message.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import android.content.Context

/**
 * Header item of the lazy list. Back and intake only call back or flip state, while the load
 * button launches load as a coroutine in scope rather than running it inside the click callback.
 */
@Composable
internal fun LazyItemScope.NativeTireStorageItemContent(
    onBack: () -> Unit,
    scope: CoroutineScope,
    owner: MutableState<String>,
    ownerScope: String,
    cache: NativeCache,
    branch: Long,
    data: MutableState<JsonObject?>,
    draft: MutableState<TireIntakeDraft>,
    outboxSnapshot: MutableState<NativeJournalSnapshot>,
    draftReady: MutableState<Boolean>,
    api: MobileApi,
    bearer: String,
    intake: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    TextButton(onBack) { Text("Назад") }
    Heading("Хранение шин")
    Row {
        // Setting intake to true is the whole action; no data is loaded here.
        Button({ intake.value = true }, enabled = !busy.value) { Text("Приёмка") }
        // enabled reads busy at composition, so a second tap is blocked only once busy is true and
        // the header has recomposed.
        TextButton({
            scope.launch {
                load(
                    ownerScope,
                    api,
                    bearer,
                    branch,
                    busy,
                    owner,
                    cache,
                    data,
                    draft,
                    outboxSnapshot,
                    draftReady,
                    message,
                )
            }
        }, enabled = !busy.value) { Text("Загрузить") }
    }
    // Shown only while busy is true; fillMaxWidth stretches it across the item.
    if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // A message that is empty or only whitespace hides the note, so resetting message to ""
    // removes it.
    if (message.value.isNotBlank()) Note(message.value)
}

/** Row content for one tire storage set in the lazy list; each element of [items] is a JsonObject. */
internal class NativeTireStorageItemContent(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val cache: NativeCache,
    private val ownerState: MutableState<String>,
    private val branch: Long,
    private val outboxSnapshotState: MutableState<NativeJournalSnapshot>,
    private val context: Context,
    private val ownerScope: String,
    private val dataState: MutableState<JsonObject?>,
    private val draftState: MutableState<TireIntakeDraft>,
    private val draftReadyState: MutableState<Boolean>,
    private val api: MobileApi,
    private val bearer: String,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val selectedSetState: MutableState<JsonObject?>,
    private val contractMediaState: MutableState<PrivateMedia?>,
) {
    /**
     * Renders the row at index. Every value it forwards comes from the constructor, so rows share
     * the screen's state objects instead of holding their own.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each element is taken as a JsonObject, and index must fall within items.
        val obj = items[index] as JsonObject
        // The status is read once here and passed next to the object, so the panel receives it
        // already extracted.
        val status = text(obj, "status")
        Panel {
            NativeTireStorageItemPanel(
                item = obj,
                status = status,
                scope = coroutineScope,
                cache = cache,
                ownerState = ownerState,
                branch = branch,
                outboxSnapshotState = outboxSnapshotState,
                context = context,
                ownerScope = ownerScope,
                dataState = dataState,
                draftState = draftState,
                draftReadyState = draftReadyState,
                api = api,
                bearer = bearer,
                busyState = busyState,
                messageState = messageState,
                selectedSetState = selectedSetState,
                contractMediaState = contractMediaState,
            )
        }
    }
}

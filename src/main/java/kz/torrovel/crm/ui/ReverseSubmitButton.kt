/*
 * Shows the confirm button for a reversal: it takes the event selected in reverseEvent, reads its
 * id and launches reverseFinancialEvent in the given scope with the shared state. The button is
 * enabled only when nothing is busy or pending and a non-blank reason has been entered.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

@Composable
internal fun ReverseSubmitButton(
    scope: CoroutineScope,
    cache: MutableState<NativeCache?>,
    owner: MutableState<String>,
    branch: Long,
    screen: String,
    company: MutableState<String>,
    pending: MutableState<Boolean>,
    context: Context,
    api: MobileApi,
    bearer: String,
    reason: MutableState<String>,
    reverseEvent: MutableState<JsonObject?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    period: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    result: MutableState<JsonObject?>,
) {
    TextButton({
        // An event must already be selected; a null reverseEvent throws here.
        val e = reverseEvent.value!!
        val id = text(e, "id")
        // The id is read before launching, so the coroutine uses the event chosen at click time
        // even if the selection changes meanwhile.
        scope.launch {
            reverseFinancialEvent(
                id,
                reason,
                busy,
                cache,
                branch,
                screen,
                owner,
                company,
                pending,
                error,
                reverseEvent,
                context,
                api,
                bearer,
                period,
                from,
                to,
                result
            )
        }
    }, enabled = !busy.value && !pending.value && reason.value.isNotBlank()) { Text("Сторно") }
}

/*
 * Shows one tire booking as a card with its start time, lane label, a name, a confirm button and a
 * link to the planner. Pressing confirm starts a coroutine in the given scope and sets the shared
 * busy flag. It gets an operation id from the cache helper and sends a "confirmed" status to
 * "tire-planner" along with the row's revision. It then reloads the dashboard through
 * loadTireDashboard, which shares the gate, filter, data, stale and error states with this card.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

internal class NativeTireDashboardPanel(
    private val r: JsonObject,
    private val name: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val cache: NativeCache,
    private val bp: Long,
    private val id: String,
    private val api: MobileApi,
    private val bearer: String,
    private val gate: Mutex,
    private val point: Long,
    private val filter: MutableLongState,
    private val from: String,
    private val to: String,
    private val data: MutableState<JsonObject?>,
    private val stale: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val onPlanner: (Long, String, Boolean) -> Unit,
    private val date: String
    ) {
    @Composable
    operator fun invoke(
        panel: ColumnScope,
    ) {
        // Keeping the first 16 characters of starts_at and turning 'T' into a space cuts an
        // ISO-style timestamp down to minutes. A lane of "live" shows the live-queue label, and
        // any other or missing lane shows the by-appointment label.
        Text("${text(r, "starts_at").take(16).replace('T', ' ')} · ${if (text(r, "lane") == "live") "Живая очередь" else "По записи"}", fontWeight = FontWeight.Bold)
        Text(name, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Confirming is blocked while a request runs or the list is outdated
        Button(onClick = { launchConfirm(scope, api, bearer, bp, id, r, busy, cache, gate, point, from, to, filter, data, stale, error) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && !stale.value) {
            Text("Подтвердить")
        }
        TextButton(onClick = { openPlanner(onPlanner, bp, date) }) {
            Text("Открыть в планировщике")
        }
    }

    private fun launchConfirm(
        scope: CoroutineScope,
        api: MobileApi,
        bearer: String,
        bp: Long,
        id: String,
        r: JsonObject,
        busy: MutableState<Boolean>,
        cache: NativeCache,
        gate: Mutex,
        point: Long,
        from: String,
        to: String,
        filter: MutableLongState,
        data: MutableState<JsonObject?>,
        stale: MutableState<Boolean>,
        error: MutableState<String>
    ) {
        scope.launch {
            busy.value = true
            try {
                // The operation id is built on the IO dispatcher, so that work stays off the main
                // thread.
                val opId = withContext(Dispatchers.IO) { nativeTireDashboardConfirmId(cache, bp, id, r) }
                val res = api.nativeSave(
                    bearer,
                    bp,
                    "tire-planner",
                    mapOf(
                        "action" to "status",
                        "id" to id,
                        "status" to "confirmed",
                        "revision" to text(r, "revision"),
                        "operation_id" to opId
                    )
                )
                // check throws IllegalStateException carrying the server's error text when ok is
                // not "true". The generic catch below then shows a fixed message in place of that
                // text.
                check(text(res, "ok") == "true") { text(res, "error") }
                // The list reloads only after a successful save, and it gets the same busy state
                // that finally resets afterwards.
                loadTireDashboard(gate, api, bearer, point, from, to, busy, filter, data, stale, error, cache)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine stops normally and is not
                // reported as a failed confirmation.
                throw e
            } catch (_: Exception) {
                error.value = "Не удалось подтвердить запись. Обновите список и повторите."
            } finally {
                // The flag is cleared on success, failure and cancellation alike, so the button
                // can be enabled again when the list is not stale.
                busy.value = false
            }
        }
    }

    private fun openPlanner(onPlanner: (Long, String, Boolean) -> Unit, bp: Long, date: String) {
        // The third argument is always true when the planner is opened from this card.
        onPlanner(bp, date, true)
    }
}

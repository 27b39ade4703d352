/*
 * Records a payment action for a queued analytics entry by writing it to the local operation cache
 * first and only then trying to send it. Data flows from SessionStore (the owner key), into
 * NativeCache as a keyed operation, through NativeOutboxSync, and back through cache.state. The
 * saving and status values are Compose states the caller observes. Disk and network work runs on
 * Dispatchers.IO.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeOutboxSync
import kz.torrovel.crm.data.SessionStore
import kz.torrovel.crm.data.WebOutbox

// Queues a payment operation in the local cache, pushes the outbox and reports the outcome.
internal suspend fun savePayment(
    saving: MutableState<Boolean>,
    context: Context,
    cache: NativeCache,
    branch: Long,
    pending: MutableState<Pair<String, String>?>,
    api: MobileApi,
    key: String,
    amount: MutableState<String>,
    currency: MutableState<String>,
    date: MutableState<String>,
    details: MutableState<JsonObject?>,
    status: MutableState<String>,
    id: String,
    action: String,
    method: String
) {
    saving.value = true
    try {
        // With no restored session, error throws, and the generic catch below turns its message
        // into the status.
        val session = withContext(Dispatchers.IO) { SessionStore(context).restoreSession() }
            ?: error("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0432\u0445\u043e\u0434")
        // A null organization or user id is printed as "null" in this owner key.
        val owner = "${session.organization?.id}:${session.user?.id}"
        // The returned op is the handle that is later used to read this operation's state and
        // error.
        val op = withContext(Dispatchers.IO) {
            cache.saveApiOperation(
                owner,
                branch,
                "analytics",
                "\u041e\u043f\u043b\u0430\u0442\u0430 \u00b7 \u2116" + id,
                "analytics:" + id,
                mapOf("action" to action, "queue_id" to id, "payment_method" to method)
            )
        }
        // Cleared before the flush, so the pending prompt closes even if sending fails.
        pending.value = null
        // Flushing right after queuing lets the state read below already be accepted or rejected
        // while online.
        withContext(Dispatchers.IO) { NativeOutboxSync.flush(context) }
        val state = withContext(Dispatchers.IO) { cache.state(owner, branch, op) }
        // Accepted operations reload the card; rejected ones show the outbox error; anything else stays queued.
        when (state) {
            "accepted" -> {
                load(api, key, branch, saving, amount, currency, date, cache, details, status)
                // Set after load returns, so this text replaces any status load may have written.
                status.value = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e"
            }
            "rejected" -> {
                status.value = withContext(Dispatchers.IO) {
                    WebOutbox(context).use { it.error(owner, branch, op) }
                }
            }
            else -> status.value = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435. \u041e\u0442\u043f\u0440\u0430\u0432\u0438\u043c \u043f\u0440\u0438 \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u0438 \u0441\u0432\u044f\u0437\u0438."
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a save failure by the catch below.
        throw e
    } catch (e: Exception) {
        status.value = e.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c"
    } finally {
        // Runs on every path, including cancellation, so the saving flag is always reset.
        saving.value = false
    }
}

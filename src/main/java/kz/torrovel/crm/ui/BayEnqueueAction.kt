/*
 * Ties one bay's WorkspaceItem to the screen's shared state so that a caller supplies only an
 * operation type and its fields. Invoking it forwards everything to enqueue, together with a title
 * and a target built from the item. It returns enqueue's Boolean unchanged.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.WorkspaceItem

/**
 * The state holders are passed to enqueue as they are, not copied, so enqueue works on the same
 * objects the screen observes.
 */
internal class BayEnqueueAction(
    private val item: WorkspaceItem,
    private val scope: CoroutineScope,
    private val pending: List<NativeJournal>,
    private val editingId: MutableState<String?>,
    private val message: MutableState<String>,
    private val cache: NativeCache,
    private val owner: String,
    private val branchId: MutableLongState,
    private val journalTick: MutableIntState,
    private val context: Context,
    private val reloadMutex: Mutex,
    private val demo: Boolean,
    private val branch: ApiBranch?,
    private val api: MobileApi,
    private val bearer: String,
    private val bays: MutableState<List<WorkspaceItem>>,
    private val orders: MutableState<List<WorkspaceItem>>,
    private val offline: MutableState<Boolean>
) {
    /**
     * The item is fixed when the action is built, so every call targets the same session. For
     * plate "A123" and session 42, the title is "Мойка · A123" and the target is "session:42".
     */
    suspend operator fun invoke(type: String, fields: List<Pair<String, String>>): Boolean =
        enqueue(
            scope = scope,
            pending = pending,
            editingId = editingId,
            message = message,
            cache = cache,
            owner = owner,
            branchId = branchId,
            journalTick = journalTick,
            context = context,
            reloadMutex = reloadMutex,
            demo = demo,
            branch = branch,
            api = api,
            bearer = bearer,
            bays = bays,
            orders = orders,
            offline = offline,
            type = type,
            title = "Мойка · ${item.plate}",
            target = "session:${item.sessionId}",
            fields = fields
        )
}

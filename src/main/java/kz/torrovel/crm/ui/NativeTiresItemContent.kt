/*
 * Renders one tire job row in a lazy list and turns status actions on the card into queued save
 * requests. invoke casts the item at the given index to a JsonObject and checks the outbox journal
 * for a pending entry tagged with the job id. It then hands the card a callback that launches
 * saveRequest in the supplied scope with the shared draft, cache and message states. The
 * constructor carries those states so that every row writes into the same screen state.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * Holds the list snapshot and the screen's shared state holders, so one instance can be invoked
 * once per row index.
 */
internal class NativeTiresItemContent(
    private val items: List<Any?>,
    private val pending: List<NativeJournal>,
    private val j: JsonObject,
    private val scope: CoroutineScope,
    private val cacheState: MutableState<NativeCache?>,
    private val branch: Long,
    private val outboxSnapshotState: MutableState<NativeJournalSnapshot?>,
    private val context: Context,
    private val ownerScope: String,
    private val draftKey: String,
    private val draftState: MutableState<TireDraft>,
    private val formState: MutableState<JsonObject?>,
    private val jobsState: MutableState<JsonObject?>,
    private val draftReadyState: MutableState<Boolean>,
    private val api: MobileApi,
    private val bearer: String,
    private val initialAppointmentId: Long,
    private val busyState: MutableState<Boolean>,
    private val ownerState: MutableState<String>,
    private val messageState: MutableState<String?>,
) {
    @Composable
    fun invoke(lazyItem: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items, so the caller must size the
        // list from the same items list.
        val item = items[index]
        // A null or non-JsonObject item throws ClassCastException here, so items may only contain
        // job objects.
        val job = item as JsonObject
        val id = job.text("id")
        // A job counts as pending while the outbox still holds an entry for it
        val typeTag = "tire:job:$id"
        // The match is exact string equality, for example id 42 yields "tire:job:42", which does
        // not match "tire:job:420".
        val hasPending = pending.any { it.entity == typeTag }
        // Read during composition, so the card re-renders when busyState changes.
        val busy = busyState.value
        NativeTireJobCard(
            job,
            j,
            busy,
            hasPending,
            { type, values ->
                val actionJob = job
                // The job and its id are captured when the row is composed, so a later action
                // always targets this row's job.
                val actionId = id
                // The save runs in the caller's scope rather than the composition, so it keeps
                // running after the row scrolls out of view.
                scope.launch {
                    // Kotlin map plus lets keys in values replace the defaults above on
                    // duplicates. For example, a "status" entry from the card overrides type.
                    // branch_id is the job's own value passed through ifLongZero with the screen
                    // branch.
                    saveRequest(
                        "tireStatus",
                        ownerScope,
                        draftKey,
                        type,
                        branch,
                        outboxSnapshotState,
                        cacheState,
                        context,
                        api,
                        bearer,
                        initialAppointmentId,
                        draftState,
                        jobsState,
                        formState,
                        draftReadyState,
                        messageState,
                        busyState,
                        ownerState,
                        mapOf(
                            "job_id" to actionId,
                            "status" to type,
                            "branch_id" to actionJob.nativeLong("branch_id").ifLongZero(branch),
                            "device_id" to com.google.gson.JsonPrimitive(actionId),
                            "client_updated_at" to com.google.gson.JsonPrimitive(nativeNowSeconds()),
                        ) + values,
                    )
                }
            }
        )
    }
}

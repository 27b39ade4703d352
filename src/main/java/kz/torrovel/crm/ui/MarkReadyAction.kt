/*
 * Holds the same fifteen constructor values as MarkIssuedAction. On invoke it asks
 * nativeTireStorageContentStatus to move this storage set to the "ready" status, and that shared
 * function then works on the busy, message, data and draft states it receives.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * Click handler that carries every state nativeTireStorageContentStatus needs, so a row can pass it as a
 * plain () -> Unit.
 */
internal class MarkReadyAction(
    private val s: JsonObject,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val cache: NativeCache,
    private val branch: Long,
    private val owner: MutableState<String>,
    private val message: MutableState<String>,
    private val outboxSnapshot: MutableState<NativeJournalSnapshot>,
    private val context: Context,
    private val ownerScope: String,
    private val api: MobileApi,
    private val bearer: String,
    private val data: MutableState<JsonObject?>,
    private val draft: MutableState<TireIntakeDraft>,
    private val draftReady: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        // Arguments are passed by position, so their order must stay aligned with
        // nativeTireStorageContentStatus's parameter list. The set id comes from s's "id" field
        // each time the action runs.
        nativeTireStorageContentStatus(
            scope,
            busy,
            cache,
            branch,
            owner,
            message,
            outboxSnapshot,
            context,
            ownerScope,
            api,
            bearer,
            data,
            draft,
            draftReady,
            text(s, "id"),
            "ready",
        )
    }
}

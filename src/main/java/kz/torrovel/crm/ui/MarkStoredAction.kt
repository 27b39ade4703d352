/*
 * Zero-argument callback that hands the status string stored and the captured row's id to
 * nativeTireStorageContentStatus. Apart from the row, the other fourteen constructor values pass
 * through unchanged. The busy flag, cache, API calls with the bearer token, and the message,
 * outbox, data and draft states are all left to that function.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import kotlinx.coroutines.CoroutineScope

internal class MarkStoredAction(private val row: JsonObject, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val cache: NativeCache, private val branch: Long, private val owner: MutableState<String>, private val message: MutableState<String>, private val outboxSnapshot: MutableState<NativeJournalSnapshot>, private val context: Context, private val ownerScope: String, private val api: MobileApi, private val bearer: String, private val data: MutableState<JsonObject?>, private val draft: MutableState<TireIntakeDraft>, private val draftReady: MutableState<Boolean>) : () -> Unit {
  override fun invoke() = perform()
  fun perform(): Unit {
    // Only the row's id field is read here, through text, and the status passed is the fixed
    // literal stored.
    nativeTireStorageContentStatus(scope, busy, cache, branch, owner, message, outboxSnapshot, context, ownerScope, api, bearer, data, draft, draftReady, text(row, "id"), "stored")
  }
}

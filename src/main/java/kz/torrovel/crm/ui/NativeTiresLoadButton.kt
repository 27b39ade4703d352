/*
 * Provides the list header's refresh button, which reloads the tire screen. The button's click
 * launches nativeTiresHeaderLoad in the given coroutine scope, passing along every shared state
 * holder the constructor received. This way the reload writes into the same draft, form, jobs,
 * cache and message states that the rows read. The button label is a fixed literal rather than a
 * resource.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * The constructor gathers the screen's state and API handles once, so the composable only needs to
 * launch the reload.
 */
internal class NativeTiresLoadButton(
    private val scope: CoroutineScope,
    private val cacheState: MutableState<NativeCache?>,
    private val ownerScope: String,
    private val context: Context,
    private val branch: Long,
    private val draftKey: String,
    private val draftState: MutableState<TireDraft>,
    private val formState: MutableState<JsonObject?>,
    private val jobsState: MutableState<JsonObject?>,
    private val outboxSnapshotState: MutableState<NativeJournalSnapshot?>,
    private val draftReadyState: MutableState<Boolean>,
    private val api: MobileApi,
    private val bearer: String,
    private val initialAppointmentId: Long,
    private val busyState: MutableState<Boolean>,
    private val ownerState: MutableState<String>,
    private val messageState: MutableState<String?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // This button does not check busyState before launching, so each click starts its own
        // reload coroutine in scope.
        TextButton(
            onClick = {
                scope.launch {
                    // Arguments are positional and must match nativeTiresHeaderLoad's parameter
                    // order exactly.
                    nativeTiresHeaderLoad(
                        ownerScope,
                        context,
                        branch,
                        api,
                        bearer,
                        initialAppointmentId,
                        busyState,
                        cacheState,
                        ownerState,
                        draftKey,
                        draftState,
                        formState,
                        jobsState,
                        outboxSnapshotState,
                        draftReadyState,
                        messageState
                    )
                }
            }
        ) {
            Text("Обновить")
        }
    }
}

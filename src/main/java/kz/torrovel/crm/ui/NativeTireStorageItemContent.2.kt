package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/** Row content for one tire storage set in the lazy list; each element of [items] is a JsonObject. */
internal class NativeTireStorageItemContent(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val cache: NativeCache,
    private val ownerState: MutableState<String>,
    private val branch: Long,
    private val outboxSnapshotState: MutableState<*>,
    private val context: Context,
    private val ownerScope: String,
    private val dataState: MutableState<*>,
    private val draftState: MutableState<TireIntakeDraft>,
    private val draftReadyState: MutableState<*>,
    private val api: MobileApi,
    private val bearer: String,
    private val busyState: MutableState<*>,
    private val messageState: MutableState<*>,
    private val selectedSetState: MutableState<*>,
    private val contractMediaState: MutableState<*>,
) {
    /**
     * Renders one set by position, so the list must give an index within the bounds of items.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if an element is not a JsonObject, and indexing
        // throws if index is out of range.
        val obj = items[index] as JsonObject
        // The status is read once here and passed along, so the panel gets it already extracted.
        val status = text(obj, "status")
        Panel {
            // This forwards every shared state unchanged, so the panel's writes go straight to the
            // screen-level holders.
            NativeTireStorageItemPanel(
                obj = obj,
                status = status,
                coroutineScope = coroutineScope,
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

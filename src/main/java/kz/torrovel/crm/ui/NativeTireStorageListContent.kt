/*
 * Packages the tire storage list's state (items, MutableState holders, cache, API handle, context
 * and coroutine scope) into a (LazyListScope) -> Unit value, so it can be handed over as lazy list
 * content. Invoking it forwards every captured value, followed by the receiving LazyListScope, to
 * nativeTireStorageLazyList. The MutableState holders are shared by reference with the caller, so
 * any value written to them by nativeTireStorageLazyList is visible to the code that created them.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * Holds the captured state and passes it on, together with the list scope, to [nativeTireStorageLazyList].
 */
class NativeTireStorageListContent(
    private val items: List<JsonObject>,
    private val onRetry: () -> Unit,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val bearer: String,
    private val cache: NativeCache,
    private val branchId: Long,
    private val data: MutableState<JsonObject?>,
    private val fresh: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val owner: MutableState<String?>,
    private val api: MobileApi,
    private val branchName: String,
    private val draft: MutableState<TireIntakeDraft>,
    private val selected: MutableState<Long?>,
    private val count: MutableState<Int?>,
    private val context: Context,
    private val error: MutableState<String?>,
    private val extra: MutableState<Boolean?>
) : (LazyListScope) -> Unit {
    /**
     * Items and callbacks are fixed at construction; showing a different list needs a new
     * instance.
     */
    override fun invoke(listScope: LazyListScope) {
        // The list scope goes last, after the nineteen captured values, matching
        // nativeTireStorageLazyList's parameter order.
        nativeTireStorageLazyList(
        items,
        onRetry,
        scope,
        busy,
        bearer,
        cache,
        branchId,
        data,
        fresh,
        message,
        owner,
        api,
        branchName,
        draft,
        selected,
        count,
        context,
        error,
        extra, listScope)
    }
}

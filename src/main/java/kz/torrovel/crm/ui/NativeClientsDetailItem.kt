/*
 * Shows one client's detail view as a lazy-list item. It stores the detail JSON and the caller's
 * state holders and, when invoked, passes all of them on to ClientDetailPanel inside a Panel. The
 * MutableState objects are passed by reference, so any writes the panel makes show up wherever the
 * same holders are read.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.NativeCache

/**
 * The class holds no state of its own: every MutableState and MutableIntState comes from the
 * caller and is only forwarded.
 */
internal class NativeClientsDetailItem(
    private val detail: JsonObject,
    private val media: MutableState<PrivateMedia?>,
    private val contactName: MutableState<String>,
    private val contactPhone: MutableState<String>,
    private val editingContact: MutableState<Boolean>,
    private val data: MutableState<JsonObject?>,
    private val selected: MutableState<String>,
    private val scope: CoroutineScope,
    private val cache: NativeCache,
    private val owner: String,
    private val branch: Long,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val filter: MutableState<String>,
    private val sort: MutableState<String>,
    private val notice: MutableState<String>,
    private val reload: MutableIntState,
) {
    /**
     * Arguments go to ClientDetailPanel by position, so their order here must match that
     * function's parameter order.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = Panel {
        // The panel's content runs on the Panel's receiver scope.
        ClientDetailPanel(detail, media, contactName, contactPhone, editingContact, data, selected, scope, cache, owner, branch, context, busy, query, filter, sort, notice, reload)
    }
}

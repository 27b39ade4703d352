/*
 * Returns a click handler that stores the item's queue and then navigates to the finance page.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.WorkspaceItem

/**
 * A null queueId is stored as 0L, overwriting any earlier queue selection.
 */
internal fun openFinanceQueue(
    item: WorkspaceItem,
    financeQueue: MutableLongState,
    page: MutableState<Page>,
    history: MutableState<List<Page>>,
): () -> Unit = {
    financeQueue.longValue = item.queueId ?: 0L
    nativeWorkspaceGo(page, history, Page.FINANCE)
}

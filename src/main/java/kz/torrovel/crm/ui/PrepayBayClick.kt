/*
 * Returns a click handler that sets the given item as the selected prepay bay.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.WorkspaceItem

private fun selectPrepayBay(
    prepayBay: MutableState<WorkspaceItem?>,
    item: WorkspaceItem,
): () -> Unit = { prepayBay.value = item }

/*
 * Holds a click handler that, when invoked, stores its captured workspace item into the prepayBay
 * state.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState

import kz.torrovel.crm.data.WorkspaceItem

internal class NativeWorkspacePrepayBayAction(
    private val b: WorkspaceItem,
    private val prepayBay: MutableState<WorkspaceItem?>,
) : (() -> Unit) {
    override fun invoke() {
        prepayBay.value = b
    }
}

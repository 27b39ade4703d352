/*
 * Rebuilds the wash board and stores it in the board state, replacing the previous value on every
 * call. Demo mode derives the board from the demo orders. Otherwise it combines the journal
 * snapshot, catalog, server bays and server orders on Dispatchers.Default inside a trace section.
 */
package kz.torrovel.crm.ui

import android.os.Trace
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeWashBoard
import kz.torrovel.crm.data.NativeWashFlow
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WorkspaceItem

internal class WashBoardLoader(
    private val demo: Boolean,
    private val journalSnapshot: MutableState<NativeJournalSnapshot>,
    private val catalog: MutableState<RequestFormResponse?>,
    private val bays: MutableState<List<WorkspaceItem>>,
    private val orders: MutableState<List<WorkspaceItem>>,
    private val board: MutableState<NativeWashBoard?>,
    private val demoOrders: MutableState<List<kz.torrovel.crm.data.DemoOrder>>,
) {
    suspend operator fun invoke() {
        // Demo mode builds the board from the demo's orders, without the server or the journal.
        board.value = if (demo) {
            kz.torrovel.crm.data.NativeDemo.board(demoOrders.value)
        } else {
            // The board is built off the main thread and traced for profiling.
            withContext(Dispatchers.Default) {
                Trace.beginSection("FenixWashBoard")
                try {
                    // Each input is read once, so later changes to those states leave the board
                    // stale until this loader runs again.
                    NativeWashFlow.build(
                        snapshot = journalSnapshot.value,
                        catalog = catalog.value,
                        serverBays = bays.value,
                        serverOrders = orders.value
                    )
                } finally {
                    // Inside finally, the trace section is closed even when build throws.
                    Trace.endSection()
                }
            }
        }
    }
}

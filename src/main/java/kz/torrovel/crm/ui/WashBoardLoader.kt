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
    private val board: MutableState<NativeWashBoard?>
) {
    suspend operator fun invoke() {
        // Demo mode never builds a board and leaves it null, so anything showing the board must
        // handle null.
        board.value = if (demo) {
            null
        } else {
            // The board is built off the main thread and traced for profiling.
            withContext(Dispatchers.Default) {
                // Begin and end sit inside one withContext block with no suspension between them,
                // so both run on the same thread, as Trace requires.
                Trace.beginSection("FenixWashBoard")
                try {
                    NativeWashFlow.build(
                        snapshot = journalSnapshot.value,
                        catalog = catalog.value,
                        serverBays = bays.value,
                        serverOrders = orders.value
                    )
                } finally {
                    // This is in finally so a throwing build still closes the section.
                    Trace.endSection()
                }
            }
        }
    }
}

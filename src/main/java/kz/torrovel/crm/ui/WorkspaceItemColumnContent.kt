/*
 * Draws one workspace item's card: the plate in bold, a line saying whether the item belongs to a
 * company or a private client, and a full-width button that puts the item into companyWash. The
 * company name comes from the shared catalog state. The button is disabled whenever queued reports
 * true for this item's "queue-company:" key.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WorkspaceItem

internal class WorkspaceItemColumnContent(
    private val item: WorkspaceItem,
    private val key: String,
    private val catalog: MutableState<RequestFormResponse?>,
    private val companyWash: MutableState<WorkspaceItem?>,
    private val editingId: MutableState<String?>,
    private val pending: List<NativeJournal>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(item.plate, fontWeight = FontWeight.Bold)
                // With companyId 7 and a catalog company 7, its name is shown. If catalog is null
                // or lacks id 7, "выбрана" is shown. A companyId of 0 or below shows "Частный
                // клиент".
                Text(
                    if (item.companyId > 0) "Компания: " + (catalog.value?.companies?.firstOrNull { it.id == item.companyId }?.name ?: "выбрана") else "Частный клиент",
                    color = if (item.companyId > 0) green else muted,
                )
            }
        }
        // Opens the company selection for this wash.
        OutlinedButton(onClick = remember(item) { { companyWash.value = item } }, modifier = Modifier.fillMaxWidth(), enabled = !queued(pending, editingId, "queue-company:" + key)) { washCompanyLabel(item) }
    }
}

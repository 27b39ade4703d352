/*
 * Shows one directory row as a bold title line and a muted detail line, each chosen by
 * workVehicles.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kz.torrovel.crm.data.WorkspaceItem

@Composable
fun ColumnScope.NativeDirectoryRow(workVehicles: Boolean, item: WorkspaceItem) {
    Text(if (workVehicles) item.plate else item.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // Vehicle rows join the vehicle and customer with a middle dot.
    Text(if (workVehicles) "${item.vehicle} · ${item.customer}" else item.phone, color = muted)
}

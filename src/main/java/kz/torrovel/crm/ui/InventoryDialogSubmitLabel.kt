/*
 * Labels the inventory submit button, using the same two texts as the finance version.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.InventoryDialogSubmitLabel(busy: Boolean) {
    Text(if (busy) "Проведение…" else "Провести")
}

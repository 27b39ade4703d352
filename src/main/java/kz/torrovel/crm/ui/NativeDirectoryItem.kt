/*
 * Renders the entry at index inside a Panel, showing vehicle or client fields according to
 * workVehicles. The index must lie within nativeDirectoryItems.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kz.torrovel.crm.data.WorkspaceItem

@Composable
fun LazyItemScope.NativeDirectoryItem(
    nativeDirectoryItems: List<WorkspaceItem>,
    index: Int,
    workVehicles: Boolean,
) {
    val item = nativeDirectoryItems[index]
    Panel { NativeDirectoryRow(workVehicles, item) }
}

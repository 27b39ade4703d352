/*
 * Renders a ✕ text button that sets the caller's branchOpen state to false when clicked.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun BranchCloseButton(branchOpen: MutableState<Boolean>) {
    TextButton(onClick = { branchOpen.value = false }) { Text("✕") }
}

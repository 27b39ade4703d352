/*
 * Draws the list entry for choosing no value. It is a full-width button that calls onEmpty, and it
 * shows a check mark in front of emptyLabel while selectedId is blank.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.EmptyChoiceItem(
    onEmpty: () -> Unit,
    selectedId: String,
    emptyLabel: String,
) {
    run {
        TextButton(onEmpty, Modifier.fillMaxWidth()) {
            Text(if (selectedId.isBlank()) "✓ $emptyLabel" else emptyLabel)
        }
    }
}

package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Row for choosing no value, shown with a check mark while nothing is selected.
 */
internal class EmptyChoiceItem(
    private val onEmpty: () -> Unit,
    val selectedId: String,
    private val emptyLabel: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextButton(onEmpty, Modifier.fillMaxWidth()) {
            // A whitespace-only selectedId also counts as empty here.
            Text(if (selectedId.isBlank()) "✓ $emptyLabel" else emptyLabel)
        }
    }
}

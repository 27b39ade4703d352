/*
 * Draws the batch-accounting toggle label, prefixed with "✓ " while batches is true; reading that
 * state recomposes the label when it flips.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ItemEditDialogBatchesButtonContent(
    private val batches: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            "${
                if (batches.value) "✓ " else ""
            }Учёт по партиям",
        )
    }
}

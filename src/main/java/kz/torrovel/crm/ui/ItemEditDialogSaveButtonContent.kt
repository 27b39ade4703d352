/*
 * Draws the save button label: a saving-in-progress text while busy is true, the plain save text
 * otherwise.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class ItemEditDialogSaveButtonContent(
    private val busy: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            if (busy) "Сохранение…" else "Сохранить",
        )
    }
}

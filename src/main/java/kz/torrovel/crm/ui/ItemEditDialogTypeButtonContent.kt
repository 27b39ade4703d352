/*
 * Draws one item-type choice label: erpItemType's name for code, prefixed with "✓ " when type
 * holds that code, so the button whose code equals the current type shows the mark.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ItemEditDialogTypeButtonContent(
    private val code: String,
    private val type: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            "${
                if (type.value == code) "✓ " else ""
            }${
                erpItemType(
                    code
                )
            }",
        )
    }
}

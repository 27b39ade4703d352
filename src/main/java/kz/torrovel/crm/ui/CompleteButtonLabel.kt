/*
 * Labels the complete button, mentioning charging the company when linkedCompany is non-empty and
 * returning to the boxes otherwise.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CompleteButtonLabel(linkedCompany: String) {
    Text(
        text = if (linkedCompany.isNotEmpty()) {
            "Завершить · начислить компании"
        } else {
            "Завершить и вернуться в боксы"
        }
    )
}

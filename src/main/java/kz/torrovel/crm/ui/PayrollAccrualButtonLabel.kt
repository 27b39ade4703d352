/*
 * Shows the accrual button's busy label while work runs and its idle label otherwise.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PayrollAccrualButtonLabel(busy: Boolean) {
    Text(
        if (busy) {
            "Формирование…"
        } else {
            "Сформировать"
        }
    )
}

/*
 * Shows the payment button's busy label while paying and its idle label otherwise.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PayrollPaymentButtonLabel(busy: Boolean) {
    Text(
        if (busy) {
            "Оплата…"
        } else {
            "Оплатить"
        }
    )
}

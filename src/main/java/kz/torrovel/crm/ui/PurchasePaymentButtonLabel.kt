/*
 * Caption for the pay button, switching to a progress text while busy.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val PurchasePaymentButtonLabel: @Composable RowScope.(Boolean) -> Unit = { busy ->
    Text(if (busy) "Оплата…" else "Оплатить")
}

/*
 * Renders one payment account's label: its name and formatted balance, prefixed with a check mark
 * when its id equals the selected account id.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal val PurchasePaymentAccountLabel: @Composable RowScope.(
    JsonObject,
    MutableState<String>,
) -> Unit = { account, accountId ->
    val selected = accountId.value == account.text("id")
    Text((if (selected) "✓ " else "") + "${account.text("name")} · ${erpMoney(account.decimal("balance"))}")
}

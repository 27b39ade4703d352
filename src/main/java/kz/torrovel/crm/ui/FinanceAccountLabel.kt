/*
 * Shows an account option as its name and formatted balance. It is prefixed with a check mark when
 * its id matches the selected accountId state.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
internal fun RowScope.FinanceAccountLabel(
    account: JsonObject,
    accountId: MutableState<String>,
) {
    Text((if (accountId.value == text(account, "id")) "✓ " else "") + text(account, "name") + " · " + erpMoney(decimal(account, "balance")))
}

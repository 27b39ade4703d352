/*
 * Builds the label for one payment account option: a check mark if it is the selected account,
 * then its name, " · " and its formatted balance.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
internal fun RowScope.PayrollPaymentAccountLabel(
    account: JsonObject,
    accountId: MutableState<String?>
) {
    Text(
        buildString {
            // Selection is plain string equality between the stored id and the account's id field.
            if (accountId.value == account.text("id")) {
                append("✓ ")
            }
            append(account.text("name"))
            append(" · ")
            append(erpMoney(account.decimal("balance")))
        }
    )
}

/*
 * Labels the expense choice, with a check mark only while kind holds exactly "expense".
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.FinanceExpenseLabel(kind: MutableState<String>) {
    Text(if (kind.value == "expense") "✓ Расход" else "Расход")
}

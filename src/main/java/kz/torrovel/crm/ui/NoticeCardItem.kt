/*
 * Shows the current notice as a list item inside a card.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.NoticeCardItem(notice: MutableState<String>) {
    // A notice starting with "Ошибка:" gets the warning tint; runStockSync writes its errors with
    // that prefix.
    ErpCard(if (notice.value.startsWith("Ошибка:")) erpWarning else erpAccent) {
        NoticeCardBody(notice)
    }
}

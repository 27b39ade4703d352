/*
 * Draws a pager row whose buttons step the one-based page number in pageState down or up, with the
 * current page and the total row count between them.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.google.gson.JsonObject

@Composable
internal fun LazyItemScope.PaginationRowItem(
    rows: List<JsonObject>,
    pageState: MutableIntState,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        val onPrevious = remember {
            { pageState.intValue = pageState.intValue - 1 }
        }
        // Disabled on page 1, so this button never takes the page below 1.
        TextButton(
            onClick = onPrevious,
            enabled = pageState.intValue > 1,
        ) {
            Text(text = "Назад")
        }
        Text(
            text = "Страница ${
                pageState.intValue
            } · ${rows.size} документов",
        )
        // Next stays enabled only while the rows up to the current page are fewer than all rows:
        // with 65 rows, page 2 gives 60 < 65 and is enabled, while page 3 gives 90 and is
        // disabled.
        val onNext = remember {
            { pageState.intValue = pageState.intValue + 1 }
        }
        // 30 documents per page
        TextButton(
            onClick = onNext,
            enabled = pageState.intValue * 30 < rows.size,
        ) {
            Text(text = "Далее")
        }
    }
}

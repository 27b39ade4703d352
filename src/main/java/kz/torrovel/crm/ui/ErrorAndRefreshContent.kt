/*
 * Shows the error text in the theme's error colour, notes that an earlier report stays on screen
 * when dataState still holds one, and offers a refresh button that only increments refreshState
 * for whatever observes that counter.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.ErrorAndRefreshContent(
    errorState: MutableState<String>,
    dataState: MutableState<JsonObject?>,
    refreshState: MutableIntState,
) {
    Text(
        text = errorState.value,
        color = MaterialTheme.colorScheme.error,
    )

    if (dataState.value != null) {
        Text(
            text = "Показан предыдущий отчёт с указанными ниже датами.",
        )
    }
    // Remembered so the lambda stays the same across recompositions; it reads the counter when
    // clicked, not when created.
    val onRefresh = remember {
        { refreshState.intValue = refreshState.intValue + 1 }
    }
    TextButton(
        onClick = onRefresh,
    ) {
        Text(text = "Обновить")
    }
}

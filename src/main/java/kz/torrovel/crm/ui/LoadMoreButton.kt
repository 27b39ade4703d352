/*
 * Supplies a full-width list footer button that asks for the next page by raising a shared page
 * counter, and disables it while loading is true.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal fun LoadMoreButton(
    pageState: MutableIntState,
    loadingState: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = {
    val onClick = remember(pageState) {
        {
            // Only bumps the counter, so 2 becomes 3; no loading happens here, and the new value
            // is read elsewhere.
            pageState.intValue = pageState.intValue + 1
        }
    }

    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !loadingState.value,
        content = { Text("Показать ещё") }
    )
}

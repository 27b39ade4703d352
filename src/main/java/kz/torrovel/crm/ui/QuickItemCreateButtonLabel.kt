/*
 * Caption for the quick-create button, showing a progress text while creation is busy.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val QuickItemCreateButtonLabel: @Composable RowScope.(Boolean) -> Unit = { busy ->
    Text(
        if (busy) "Создание…" else "Создать и продолжить",
    )
}

/*
 * Renders a full-width sync button with a small muted hint beneath it. The button calls the
 * supplied refresh action. While the external sync flag is true, the button is disabled and shows
 * a progress label.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.SyncRefreshItem(runFullRefresh: () -> Unit, syncingExternal: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Because the button is disabled while syncingExternal is true, runFullRefresh cannot be
        // called again until that flag clears.
        Button(onClick = runFullRefresh, modifier = Modifier.fillMaxWidth(), enabled = !syncingExternal.value) {
            Text(if (syncingExternal.value) "Синхронизация…" else "Синхронизировать Shop + Academy")
        }
        Text(
            "Кнопка и жест внизу сначала записывают продажи в базу и кассу, затем обновляют всю ERP.",
            color = erpMuted,
            fontSize = 11.sp,
        )
    }
}

/*
 * Shows one workspace bay's order: services, bold amount and washer. A demo session gets a
 * payment-method selector bound to method; otherwise it gets a pay button that hands the order's
 * queue id to financeQueue and moves to the FINANCE page, plus a muted notice.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kz.torrovel.crm.data.WorkspaceItem

@Composable
private fun Bay(item: WorkspaceItem, demo: Boolean, page: MutableState<Page>, financeQueue: MutableLongState, selectedBay: MutableState<WorkspaceItem?>, history: MutableState<List<Page>>, method: MutableState<String>) {
    Column {
        Text(item.services)
        Text(money(item.amount), fontWeight = FontWeight.Bold)
        Text("Мойщик: ${item.washer}")
        if (!demo) {
            // A missing queueId is stored as 0L. The bay selection is cleared before navigating,
            // so it is already null when the FINANCE page opens.
            TextButton(onClick = { financeQueue.longValue = item.queueId ?: 0L; selectedBay.value = null; nativeWorkspaceGo(page, history, Page.FINANCE) }) {
                Icon(Icons.Outlined.Payments, null)
                Spacer(Modifier.width(8.dp))
                Text("Выбрать и оплатить")
            }
        }
        if (demo) {
            // The label is derived from the stored key: "cash" and "card" get their own labels,
            // and any other value, including "kaspi", shows as Kaspi. The callback writes the
            // chosen key back into method.
            Picker("Способ оплаты", when (method.value) { "cash" -> "Наличные"; "card" -> "Банковская карта"; else -> "Kaspi" }, listOf("kaspi" to "Kaspi", "cash" to "Наличные", "card" to "Банковская карта")) { method.value = it }
        } else {
            // Outside demo, the notice appears below the pay button with 12 dp of top padding.
            Text("В этой первой сборке завершение и оплата выполняются в рабочем приложении. Новые финансовые правила ещё не перенесены в нативный экран.", color = muted, modifier = Modifier.padding(top = 12.dp))
        }
    }
}

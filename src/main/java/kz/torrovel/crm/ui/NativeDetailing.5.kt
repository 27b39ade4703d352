package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject
import java.math.BigDecimal

@Composable
internal fun DetailingOrders(root: JsonObject, busy: Boolean, onTransition: (String, String, Map<String, String>) -> Unit, onPay: (String, String, String) -> Unit) {
    val statuses = mapOf("new" to "Новый", "in_progress" to "В работе", "ready" to "Готово", "issued" to "Выдан", "cancelled" to "Отменён")
    val orders = root.rows("orders")
    if (orders.isEmpty()) Note("Заказов детейлинга пока нет.")
    orders.forEach { order ->
        val orderId = order.text("id")
        val status = order.text("status")
        val materials = order.rows("materials")
        // Actual usage per material id, prefilled with the planned quantity when none is recorded
        val actualValues = remember(orderId) { mutableStateMapOf<String, String>().apply { materials.forEach { put(it.text("id"), it.text("actual_qty").ifBlank { it.text("planned_qty") }) } } }
        val paymentMethod = remember(orderId) { mutableStateOf("cash") }
        val remainingForPayment = order.text("remaining_amount")
        // Keyed on the remaining amount as well as the order, so after a partial payment the field
        // resets to the new remainder instead of keeping the old figure.
        val paymentAmount = remember(orderId, remainingForPayment) { mutableStateOf(remainingForPayment) }
        Panel {
            // An unknown status code is shown as is.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) { Text(order.text("order_no"), Modifier.weight(1f), fontWeight = FontWeight.Bold); Text(statuses[status] ?: status) }
            Text("${order.text("plate_number")} · ${order.text("customer_name")}")
            Text(order.text("services"))
            Text("${order.text("customer_total")} ₸", fontWeight = FontWeight.Bold)
            if (order.text("workers").isNotBlank()) Text("Мастера: ${order.text("workers")}")
            if (status == "in_progress" && materials.isNotEmpty()) {
                Text("Фактический расход перед завершением", fontWeight = FontWeight.Bold)
                materials.forEach { material ->
                    val planned = material.text("planned_qty").toBigDecimalOrNull() ?: BigDecimal.ZERO
                    val actualRaw = actualValues[material.text("id")].orEmpty()
                    val actualValue = actualRaw.toBigDecimalOrNull()
                    Field("${material.text("item_name")} · норма $planned ${material.text("unit_name")}", actualRaw, { actualValues[material.text("id")] = it })
                    // Planned 2 and actual 2.5 give a deviation of 0.5. A negative value means
                    // less was used than planned.
                    if (actualValue != null) Text("Факт: $actualValue · отклонение: ${actualValue - planned} ${material.text("unit_name")}", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (status == "ready") {
                val remaining = order.text("remaining_amount").toBigDecimalOrNull() ?: BigDecimal.ZERO
                if (remaining > BigDecimal.ZERO) {
                    Field("Сумма оплаты · осталось $remaining ₸", paymentAmount.value, { paymentAmount.value = it })
                    Picker("Способ оплаты", mapOf("cash" to "Наличные", "card" to "POS-терминал", "kaspi" to "Kaspi", "bank" to "Перечисление")[paymentMethod.value] ?: paymentMethod.value, listOf("cash" to "Наличные", "card" to "POS-терминал", "kaspi" to "Kaspi", "bank" to "Перечисление")) { paymentMethod.value = it }
                    val parsedPayment = paymentAmount.value.toBigDecimalOrNull()
                    // Enabled only for 0 < amount ≤ remaining. The raw field text is sent, not the
                    // parsed value.
                    Button(onClick = { onPay(orderId, paymentAmount.value, paymentMethod.value) }, enabled = !busy && parsedPayment != null && parsedPayment > BigDecimal.ZERO && parsedPayment <= remaining) { Text(if (parsedPayment != null && parsedPayment == remaining) "Оплатил полностью" else "Принять часть") }
                }
                // Issuing needs payment_status "paid" or "company_due". A positive remainder alone
                // does not block it.
                Button(onClick = { onTransition(orderId, "issued", emptyMap()) }, enabled = !busy && order.text("payment_status") in listOf("paid", "company_due")) { Text("Выдать автомобиль") }
            }
            when (status) {
                "new" -> { Button(onClick = { onTransition(orderId, "in_progress", emptyMap()) }, enabled = !busy) { Text("Начать работу") }; TextButton(onClick = { onTransition(orderId, "cancelled", emptyMap()) }, enabled = !busy) { Text("Отменить") } }
                "in_progress" -> Button(onClick = { onTransition(orderId, "ready", actualValues) }, enabled = !busy) { Text("Готово и списать материалы") }
            }
        }
    }
}

/*
 * Renders a discount form inside a column and submits it through nativeFinanceSave. The pickers
 * and fields only write into caller-owned MutableState holders, so the values outlive
 * recomposition and the caller sets the defaults. When tapped, the save button reads those
 * holders, adds the order's version and launches the save in the given scope.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

@Composable
internal fun ColumnScope.NativeFinanceDiscountPanel(
    response: JsonObject,
    scope: CoroutineScope,
    financeCache: MutableState<NativeCache?>,
    owner: MutableState<String>,
    branch: Long,
    queueId: Long,
    context: Context,
    onFinished: () -> Unit,
    data: MutableState<JsonObject?>,
    api: MobileApi,
    bearer: String,
    order: JsonObject,
    service: MutableState<String>,
    kind: MutableState<String>,
    value: MutableState<String>,
    reason: MutableState<String>,
    busy: MutableState<Boolean>,
    paymentPending: MutableState<Boolean>,
    error: MutableState<String>
) {
    Heading("Скидка")
    // "0" targets the whole order, the rest are the order's services
    val targets = listOf("0" to "Всей заявке") +
        rows(response, "services").map { text(it, "service_id") to text(it, "service_name") }
    // The label is looked up by the stored service id, and an unknown id shows the whole-order
    // label while service.value itself is left unchanged.
    Picker(
        "Применить к",
        targets.firstOrNull { it.first == service.value }?.second ?: "Всей заявке",
        targets,
        { service.value = it }
    )
    // The label uses first, so kind.value must already be "percent", "amount" or "none", and any
    // other value throws during composition.
    Picker(
        "Вид",
        listOf(
            "percent" to "Процент",
            "amount" to "Сумма в тенге",
            "none" to "Убрать скидку"
        ).first { it.first == kind.value }.second,
        listOf("percent" to "Процент", "amount" to "Сумма в тенге", "none" to "Убрать скидку"),
        { kind.value = it }
    )
    // The size is kept as raw text and sent unparsed.
    Field("Размер", value.value, { value.value = it })
    Field("Причина", reason.value, { reason.value = it })
    Note("Скидка на всю заявку заменяет скидки отдельных услуг. Итог округляется до целого тенге.")
    // Saving stays disabled while busy or while a payment is pending, and until a reason is typed,
    // so every discount request carries one.
    Button(
        { scope.launch { nativeFinanceSave(onFinished, busy, financeCache, branch, queueId, owner, paymentPending, error, context, api, bearer, data, mapOf("action" to "discount", "service_id" to service.value, "discount_kind" to kind.value, "discount_value" to value.value, "reason" to reason.value, "version" to text(order, "version"))) } },
        enabled = !busy.value && !paymentPending.value && reason.value.isNotBlank(),
        content = { Text("Сохранить") }
    )
}

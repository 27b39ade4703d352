/*
 * Renders one tire-service job as a card and sends every lifecycle action through onAction, which
 * takes an action name and a map of string parameters. The card reads job fields from job and role
 * flags from data, then shows or enables buttons based on status, payment state, company billing
 * and permissions. Completing or paying a job opens a dialog that keeps its own method choice and
 * per-method amounts. The dialog checks complex splits with NativeTireRules and builds the
 * parameters, including a JSON array of split parts. busy and waiting disable the actions while an
 * earlier action is running or is queued on the phone.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import kz.torrovel.crm.data.NativeTireRules

@Composable
fun NativeTireJobCard(job: JsonObject, data: JsonObject, busy: Boolean, waiting: Boolean, onAction: (String, Map<String, String>) -> Unit) {
    val status = text(job, "status")
    val paid = text(job, "payment_status") == "paid"
    // A company_id that does not parse as a number counts as 0, so the job is billed to a company
    // only when the id is positive or payment_status is already company_due.
    val hasCompany = (text(job, "company_id").toLongOrNull() ?: 0L) > 0L || text(job, "payment_status") == "company_due"
    val canControl = text(data, "can_control") == "true"
    val canPay = text(data, "can_pay") == "true"
    val total = text(job, "total_amount")
    // Builds (type, name) pairs for the dialog and drops blank entries along with the company and
    // deferred types. distinctBy keeps the first entry of each type, so a repeated type appears
    // only once.
    val methods = rows(data, "payment_methods")
        .map { text(it, "type") to text(it, "name") }
        .filter { (type, name) -> type.isNotBlank() && name.isNotBlank() && type !in setOf("company", "deferred") }
        .distinctBy { it.first }
    val id = text(job, "id")
    // Both dialog flags are keyed on the job id, so when the card is reused for another job they
    // reset to false.
    var payment by remember(id) { mutableStateOf(false) }
    var completing by remember(id) { mutableStateOf(false) }
    // hasAssignments comes from the employees text, and starting or finishing work requires it.
    val hasAssignments = text(job, "employees").isNotBlank()

    Panel {
        Text("${text(job, "plate_number").ifBlank { "Без номера" }} · ${text(job, "full_name")}", fontWeight = FontWeight.Bold)
        Text("${text(job, "make_text")} ${text(job, "model_text")}".trim())
        val lane = if (text(job, "service_lane") == "booking") "Пост по записи" else "Пост живой очереди"
        Text(lane)
        if (hasCompany) Text("Компания: ${text(job, "company_name")}")
        val statusLabel = data.getAsJsonObject("status_labels")?.let { text(it, status) } ?: ""
        Text(statusLabel + if (paid) " · Оплачено" else if (text(job, "payment_status") == "company_due") " · На счёте компании" else " · Не оплачено")
        Text("По услугам: $total ₸", fontWeight = FontWeight.Bold)
        // When per-service performers exist, NativeTireJobAssignments renders the services.
        // Otherwise the services string is split on "||" and blank pieces are dropped, so "A||B||"
        // shows two lines.
        if (rows(job, "service_performers").isNotEmpty()) {
            NativeTireJobAssignments(job, data, busy, waiting, onAction)
        } else {
            text(job, "services").split("||").filter { it.isNotBlank() }.forEach { Text(it) }
        }
        Text("Исполнители: ${text(job, "employees").ifBlank { "не назначены" }}")
        if (status == "completed") Text("Начислено: ${text(job, "salary_total").ifBlank { "0" }} ₸")
        if (waiting) Note("Действие сохранено на телефоне и ожидает подтверждения CRM.")
        // Work controls appear only for roles with can_control and only while the job is unpaid.
        if (canControl && !paid) {
            if (status == "new") {
                if (!hasAssignments) Note("Для начала работы назначьте исполнителей. В новой заявке они выбираются вместе с услугами.")
                Button(onClick = { onAction("start", emptyMap()) }, enabled = !busy && !waiting && hasAssignments) { Text("Начать работу") }
            }
            if (status == "in_progress") OutlinedButton(onClick = { onAction("ready", emptyMap()) }, enabled = !busy && !waiting) { Text("Готово к выдаче") }
            // Completing opens the dialog in completing mode, so payment is taken in the same step
            // as completion.
            if (status in listOf("in_progress", "ready")) Button(onClick = { completing = true; payment = true }, enabled = !busy && !waiting && hasAssignments) { Text("Завершить") }
            if (status in listOf("new", "in_progress", "ready")) TextButton(onClick = { onAction("cancel", emptyMap()) }, enabled = !busy && !waiting) { Text("Отменить заявку — без начисления") }
        }
        // Payment alone is offered only for a completed, unpaid, non-company job, because company
        // jobs are billed to the company account.
        if (status == "completed" && !paid && !hasCompany && canPay) Button(onClick = { completing = false; payment = true }, enabled = !busy && !waiting) { Text("Принять оплату") }
    }
    if (payment) {
        // Defaults to the first method type, or an empty string when no methods exist. An empty
        // string is never in methodTypes, which keeps submit disabled.
        var method by remember(methods) { mutableStateOf(methods.firstOrNull()?.first ?: "") }
        // The split amounts are keyed on the job id, so entered amounts survive closing and
        // reopening the dialog for the same job.
        val parts = remember(id) { mutableStateMapOf<String, String>() }
        val methodTypes = methods.map { it.first }.toSet()
        // A complex payment needs a valid split; other methods are always fine here
        val split = method != "complex" || NativeTireRules.splitValid(parts, total, methodTypes)
        // && binds tighter than ||. A company job in completing mode can therefore submit without
        // can_pay, while any other case needs can_pay, a listed method and a valid split.
        val submitAllowed = !busy && !waiting && (hasCompany && completing || canPay && method in methodTypes && split)
        // Dismissal is ignored while busy, so the dialog cannot be closed in the middle of an
        // action.
        AlertDialog(onDismissRequest = { if (!busy) payment = false }, title = { Text(if (completing) "Завершение шиномонтажа" else "Оплата шиномонтажа") }, text = {
            Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("К оплате: $total ₸", fontWeight = FontWeight.Bold)
                if (hasCompany) Note("Стоимость будет начислена на счёт компании. Это не получение наличных.")
                else if (!canPay) Note("У вашей роли нет права принимать оплату. Можно завершить работу без оплаты.")
                else if (methods.isEmpty()) Note("Нет доступных способов оплаты. Настройте их в кабинете компании.")
                else {
                    // The picker shows the name of the selected method, or "Выберите" when the
                    // current type is not in the list.
                    Picker("Способ оплаты", methods.firstOrNull { it.first == method }?.second ?: "Выберите", methods) { method = it }
                    if (method == "complex") {
                        // Each non-complex method gets its own amount field. Input longer than 16
                        // characters is rejected and leaves the stored value unchanged.
                        methods.filter { it.first != "complex" }.forEach { (type, name) -> Field("$name, ₸", parts[type].orEmpty(), { if (it.length <= 16) parts[type] = it }) }
                        if (!split) Note("Укажите минимум два способа. Сумма частей должна точно совпасть с итогом заявки.")
                    }
                }
            }
        }, confirmButton = {
            Button(onClick = {
                val values = mutableMapOf("total_amount" to total, "payment_method" to (if (hasCompany) "company" else method))
                if (!hasCompany && method == "complex") values["payment_split_json"] = JsonArray().also { array ->
                    parts.filterValues { it.isNotBlank() }.forEach { part -> array.add(JsonObject().also { it.addProperty("method", part.key); it.addProperty("amount", BigDecimal(NativeTireRules.minor(part.value)!!).movePointLeft(2)) }) }
                }.toString()
                onAction(if (completing) "complete" else "pay", values); payment = false
            }, enabled = submitAllowed) { Text(if (hasCompany) "Завершить на счёт компании" else if (completing) "Принять оплату и завершить" else "Принять оплату") }
        }, dismissButton = {
            Column {
                // Completing without payment sends payment_method "unpaid" together with the job
                // total.
                if (completing && !hasCompany) TextButton(onClick = { onAction("complete", mapOf("total_amount" to total, "payment_method" to "unpaid")); payment = false }, enabled = !busy && !waiting) { Text("Завершить без оплаты") }
                TextButton(onClick = { payment = false }, enabled = !busy) { Text("Отмена") }
            }
        })
    }
}

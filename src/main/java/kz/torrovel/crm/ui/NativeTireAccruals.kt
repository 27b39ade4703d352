/*
 * Shows a scrollable screen of tire-service accruals for one branch, loaded through
 * MobileApi.nativeScreen under the "tire-accruals" key. The composable holds period, branch and
 * employee filters in state keyed on the branch. A local suspend load sends either the edited
 * filters or, for paging, the filters echoed in the last response plus its next_offset. The raw
 * response is kept as data, and line rows build up in lines. Loads start on entry, on "Показать",
 * on a summary tap and on "Показать ещё", and the busy flag drops any load asked for while one is
 * running.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

@Composable
fun NativeTireAccruals(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on branch, so switching branch resets the period, filters, busy and message.
    var data by remember(branch) { mutableStateOf<JsonObject?>(null) }
    var lines by remember(branch) { mutableStateOf<List<JsonObject>>(emptyList()) }
    var from by remember(branch) { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    var to by remember(branch) { mutableStateOf(LocalDate.now().toString()) }
    var branchFilter by remember(branch) { mutableLongStateOf(0L) }
    var employeeFilter by remember(branch) { mutableStateOf("0") }
    var busy by remember(branch) { mutableStateOf(false) }
    var message by remember(branch) { mutableStateOf("") }

    // With append set, the parameters come from the previous response and not from the edited
    // fields, so a new page continues the query behind the shown lines even after the user edits
    // dates or pickers. The data!! reads rely on the "Показать ещё" button existing only when data
    // is non-null. employeeForAll lets a caller pass the employee explicitly.
    suspend fun load(append: Boolean = false, employeeForAll: String = employeeFilter) {
        // A request made while another is in flight returns at once and is not queued, so a tap
        // during loading is lost.
        if (busy) return
        busy = true
        try {
            val params = if (append) {
                // A blank employee_filter in the response falls back to "0", the all-employees
                // value.
                val employee = text(data!!, "employee_filter").ifBlank { "0" }
                mapOf(
                    "branch" to text(data!!, "branch_filter"),
                    "employee" to employee,
                    "from" to text(data!!, "from"),
                    "to" to text(data!!, "to"),
                    "offset" to text(data!!, "next_offset")
                )
            } else {
                mapOf(
                    "branch" to branchFilter.toString(),
                    "employee" to employeeForAll,
                    "from" to from,
                    "to" to to,
                    "offset" to "0"
                )
            }
            val obj = api.nativeScreen(bearer, branch, "tire-accruals", params)
            // A response whose ok is not "true" throws here, and the generic catch below replaces
            // the server text with the fixed message.
            if (text(obj, "ok") != "true") error(text(obj, "error"))
            // Appending concatenates and then removes duplicate ids, keeping the first copy. For
            // example, ids 1,2,3 plus a page of 3,4 give 1,2,3,4. A fresh load replaces the list.
            lines = if (append) (lines + rows(obj, "lines")).distinctBy { text(it, "id") } else rows(obj, "lines")
            data = obj
            message = text(obj, "notice")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed append keeps what is already on screen, and only a failed fresh load clears
            // it.
            if (!append) {
                data = null
                lines = emptyList()
            }
            message = "Не удалось загрузить начисления. Проверьте период, доступ и сеть."
        } finally {
            busy = false
        }
    }

    // Runs once per branch value, with the default month-to-date period and no filters.
    LaunchedEffect(branch) { load(false) }
    BackHandler(onBack = onBack)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TextButton(onClick = onBack) { Text("← Назад") }
        Heading("Начисления по сотрудникам")
        Note("Сохранённые услуги, их стоимость и начисление исполнителю. Стандартная ставка услуг - 40%. Выплата зарплаты учитывается отдельно.")

        // take(10) caps input at the length of a yyyy-MM-dd date.
        Field("Дата с, ГГГГ-ММ-ДД", from) { from = it.take(10) }
        Field("Дата по, ГГГГ-ММ-ДД", to) { to = it.take(10) }

        val branches = data?.let { rows(it, "branches") }.orEmpty()
        val employees = data?.let { rows(it, "employees") }.orEmpty()
        // Before data arrives, or if the id is not in the list, the label falls back to the
        // generic text.
        val selectedBranchName = if (branchFilter == 0L) {
            "Все доступные точки"
        } else {
            branches.firstOrNull { text(it, "id") == branchFilter.toString() }?.let { text(it, "name") }
                ?: "Текущая точка"
        }
        Picker(
            "Точка", selectedBranchName,
            listOf("0" to "Все доступные точки") + branches.map { text(it, "id") to text(it, "name") },
            { branchFilter = it.toLong(); employeeFilter = "0" }
        )

        val selectedEmployeeName = if (employeeFilter == "0") {
            "Все сотрудники"
        } else {
            employees.firstOrNull { text(it, "id") == employeeFilter }?.let { text(it, "full_name") }
                ?: "Выбранный сотрудник"
        }
        Picker(
            "Сотрудник", selectedEmployeeName,
            listOf("0" to "Все сотрудники") + employees.map { text(it, "id") to text(it, "full_name") },
            { employeeFilter = it }
        )

        // Invalid dates disable the button instead of throwing
        val periodValid = runCatching {
            // Equal dates count as valid, and a start after the end disables loading.
            !LocalDate.parse(from).isAfter(LocalDate.parse(to))
        }.getOrDefault(false)
        Button(
            onClick = { scope.launch { load(false) } }, enabled = !busy && periodValid,
            content = { Text("Показать") }
        )

        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.isNotBlank()) Note(message)

        data?.let {
            Text("Завершено с ${text(it, "from")} по ${text(it, "to")}")
            // Uses the branch filter echoed by the server and not the picker, so the header
            // describes the data shown even after the picker changes. An unknown id gives an empty
            // name.
            val branchName = if (text(it, "branch_filter") == "0") {
                "Все доступные точки"
            } else {
                branches.firstOrNull { branchText -> text(branchText, "id") == text(it, "branch_filter") }
                    ?.let { branchText -> text(branchText, "name") }.orEmpty()
            }
            Text("Точка: $branchName")
        }

        data?.getAsJsonObject("totals")?.let { totals ->
            Panel {
                Text("Начислено: ${text(totals, "salary_amount")} ₸", fontWeight = FontWeight.Bold)
                Text("Заявок: ${text(totals, "jobs")} · сотрудников: ${text(totals, "employees")}")
            }
        }

        data?.let { rows(it, "summary") }?.forEach { summary ->
            MenuButton(
                text(summary, "full_name"),
                "${text(summary, "salary_amount")} ₸ · ${text(summary, "jobs")} заявок"
            ) {
                // Sets the employee filter and reloads with it, keeping the current branch and
                // period fields.
                employeeFilter = text(summary, "employee_id")
                scope.launch { load(false, employeeFilter) }
            }
        }

        // Groups lines by employee_id, or by full_name when the id is blank. groupBy keeps
        // first-seen order, and each heading comes from the group's first line.
        lines.groupBy { text(it, "employee_id").ifBlank { text(it, "full_name") } }.forEach { (_, group) ->
            Heading(text(group.first(), "full_name"))
            group.forEach { item ->
                Panel {
                    Text(text(item, "service_name"), fontWeight = FontWeight.Bold)
                    Text("Сумма услуги: ${text(item, "service_amount")} ₸")
                    Text("Процент: ${text(item, "performer_percent")}%")
                    // A missing or non-numeric share counts as 100, so the joint-work line appears
                    // only for parsed shares below 100, e.g. "50" shows it but "" does not.
                    if ((text(item, "share_percent").toBigDecimalOrNull() ?: BigDecimal(100)) < BigDecimal(100)) {
                        Text("Совместная работа · доля ${text(item, "share_percent")}%")
                    }
                    Text("Начислено: ${text(item, "salary_amount")} ₸", fontWeight = FontWeight.Bold)
                    Text("${text(item, "branch_name")} · №${text(item, "tire_job_id")}")
                    Text(text(item, "completed_at"))
                }
            }
        }

        if (data != null && lines.isEmpty()) Note("В выбранном периоде начислений нет.")
        if (lines.isNotEmpty()) {
            // Compares the loaded count with the server's total line count, which is blank if
            // totals lack it.
            Text("Показано услуг: ${lines.size} из ${data?.getAsJsonObject("totals")?.let { text(it, "lines") }.orEmpty()}")
        }
        // The pager appears only when next_offset is present and not JSON null, and a null value
        // marks the last page.
        val nextOffset = data?.get("next_offset")
        if (nextOffset != null && !nextOffset.isJsonNull) {
            OutlinedButton(onClick = { scope.launch { load(true) } }, enabled = !busy) {
                Text("Показать ещё")
            }
        }
    }
}

/*
 * Shows an ERP account's statement as a full-screen dialog: it loads operations page by page for a
 * chosen period, lists them, and opens one operation in a view-and-correct dialog. The date
 * fields, applied period, page, reload counter, loaded response, accumulated rows, loading flag,
 * error text and selected operation are created in ErpAccountStatement and handed to the content
 * and child pieces, which change them directly. One LaunchedEffect keyed on the account, period,
 * page and reload counter does every load. A successful save in the operation dialog clears the
 * list, returns to page 1 and bumps the reload counter, so the effect fetches again.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

internal val statementAccent = Color(0xFF53D8B0)

internal val statementMuted = Color(0xFF91A7B8)

/**
 * Formats with the ru-KZ number format, keeps at most two fraction digits and appends the tenge
 * sign; 1234.567 is rounded to 1234.57 and shown with that locale's grouping and decimal comma.
 */
internal fun statementMoney(value: Double): String {
    val format = NumberFormat.getNumberInstance(Locale("ru", "KZ"))
    format.maximumFractionDigits = 2
    return "${format.format(value)} ₸"
}

/**
 * Yields 0.0 for a missing key, and runCatching also turns an unreadable value, such as JSON null
 * or non-numeric text, into 0.0.
 */
internal fun JsonObject.number(key: String): Double = runCatching { get(key)?.asDouble ?: 0.0 }.getOrDefault(0.0)

/**
 * Same rule as number: a missing or unreadable value reads as false.
 */
internal fun JsonObject.flag(key: String): Boolean = runCatching { get(key)?.asBoolean ?: false }.getOrDefault(false)

// Two-argument forms, as the statement's pieces call them.
@JvmName("numberOf") internal fun number(obj: JsonObject, key: String): Double = obj.number(key)
/**
 * The extension functions above compile to static methods with this same JsonObject and String
 * signature, so the distinct JVM names prevent a platform declaration clash.
 */
@JvmName("flagOf") internal fun flag(obj: JsonObject, key: String): Boolean = obj.flag(key)

/**
 * A missing operations array gives an empty list, and elements that are not objects are skipped.
 */
private fun JsonObject.operations(): List<JsonObject> = getAsJsonArray("operations")?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }.orEmpty()

/**
 * Owns the statement's state and its loading; onChanged is called only after an operation is
 * saved.
 */
@Composable
fun ErpAccountStatement(
    api: MobileApi,
    bearer: String,
    branch: Long,
    account: JsonObject,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    // The starting date is the account's statement_date, or today's ISO date when that text is
    // blank.
    val from = remember(account) { mutableStateOf(text(account, "statement_date").ifBlank { LocalDate.now().toString() }) }
    // The end date starts equal to the start, so the first load covers a single day.
    val to = remember(account) { mutableStateOf(from.value) }
    // Only this applied pair drives loading; from and to are passed separately, so editing them
    // alone does not start a request.
    val period = remember(account) { mutableStateOf(from.value to to.value) }
    val page = remember(account) { mutableIntStateOf(1) }
    // Incrementing this forces a fresh load even when the period and page have not changed.
    val reload = remember(account) { mutableIntStateOf(0) }
    val data = remember(account) { mutableStateOf<JsonObject?>(null) }
    val rows = remember(account) { mutableStateOf(listOf<JsonObject>()) }
    val loading = remember(account) { mutableStateOf(false) }
    val error = remember(account) { mutableStateOf("") }
    val selected = remember(account) { mutableStateOf<JsonObject?>(null) }
    // A change to any key cancels the running request and starts a new one.
    LaunchedEffect(account, period.value, page.intValue, reload.intValue) {
        loading.value = true
        error.value = ""
        try {
            val response = api.nativeScreen(
                bearer,
                branch,
                "erp-account-statement",
                mapOf("account_id" to text(account, "id"), "from" to period.value.first, "to" to period.value.second, "page" to page.intValue.toString()),
            )
            if (response.flag("ok")) {
                data.value = response
                // Page 1 replaces the list; later pages are appended and de-duplicated by id,
                // keeping the first copy: rows a,b plus page a response b,c gives a,b,c.
                rows.value = if (page.intValue == 1) response.operations() else (rows.value + response.operations()).distinctBy { text(it, "id") }
            } else {
                // A response without a true ok flag shows the server's error text, or a generic
                // message when that is blank.
                error.value = text(response, "error").ifBlank { "Не удалось загрузить выписку." }
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so a superseded load stops instead of being caught below
            // and reported as an error.
            throw exception
        } catch (_: Exception) {
            error.value = "Не удалось загрузить выписку. Проверьте соединение и повторите."
        } finally {
            // The loading flag is cleared on success, failure and cancellation alike.
            loading.value = false
        }
    }
    // Turning off the platform default width lets the Surface below fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF07121C)) {
            ErpAccountStatementContent(onDismiss, account, from, to, loading, period, page, data, rows, reload, error, selected)
        }
    }
    // The operation dialog shows while an operation is selected. A save resets to page 1, drops
    // the old rows and response, and bumps reload so the effect runs even if the page was already
    // 1.
    selected.value?.let { operation ->
        StatementOperationDialog(
            api,
            bearer,
            branch,
            operation,
            onDismiss = { selected.value = null },
            onSaved = {
                selected.value = null
                page.intValue = 1
                rows.value = emptyList()
                data.value = null
                reload.intValue++
                onChanged()
            },
        )
    }
}

/** The statement's page: header, period, summary, the operations with paging, and a failed load's retry. */
@Composable
private fun ErpAccountStatementContent(
    onDismiss: () -> Unit,
    account: JsonObject,
    from: MutableState<String>,
    to: MutableState<String>,
    loading: MutableState<Boolean>,
    period: MutableState<Pair<String, String>>,
    page: MutableIntState,
    data: MutableState<JsonObject?>,
    rows: MutableState<List<JsonObject>>,
    reload: MutableIntState,
    error: MutableState<String>,
    selected: MutableState<JsonObject?>,
) = LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // The list is built fresh on every recomposition from the shared state, in this order.
    item { AccountStatementHeader(onDismiss, account) }
    item { AccountStatementPeriod(from, to, period, page, data, rows, reload, loading) }
    // The summary panel appears only after a response has been stored, fed with that response and
    // its summary object.
    data.value?.let { result -> item(content = StatementPanelItem(result, obj(result, "summary"))) }
    if (error.value.isNotBlank()) item { AccountStatementError(reload, error) }
    // The empty-period message needs a loaded response, no rows and no load in progress, so it
    // does not flash while a request runs.
    if (data.value != null && rows.value.isEmpty() && !loading.value) item { Text("За выбранный период операций нет.", color = statementMuted) }
    // Items are keyed by operation id, and a lazy list rejects duplicate keys, so the id
    // de-duplication on appended pages matters here.
    items(rows.value.size, key = { text(rows.value[it], "id") }, itemContent = ItemContent(rows.value, selected))
    if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
    // The button shows only when the last response reports has_more and nothing is loading. Each
    // tap raises the page by one, which restarts the load effect.
    if (data.value?.flag("has_more") == true && !loading.value) item { TextButton({ page.intValue++ }, Modifier.fillMaxWidth()) { Text("Загрузить ещё") } }
}

/**
 * Opens in read-only mode. For a row with can_edit, the first press of the confirm button switches
 * to edit mode and later presses save. All edit fields start from the row and reset when a
 * different row is shown.
 */
@Composable
private fun StatementOperationDialog(
    api: MobileApi,
    bearer: String,
    branch: Long,
    row: JsonObject,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val edit = remember(row) { mutableStateOf(false) }
    val gross = remember(row) { mutableStateOf(text(row, "gross_amount")) }
    // The commission starts from edit_commission_amount, then commission_amount, then "0".
    val fee = remember(row) { mutableStateOf(text(row, "edit_commission_amount").ifBlank { text(row, "commission_amount").ifBlank { "0" } }) }
    // The reference falls back to transaction_no when the row has no reference.
    val reference = remember(row) { mutableStateOf(text(row, "reference").ifBlank { text(row, "transaction_no") }) }
    val note = remember(row) { mutableStateOf(text(row, "note")) }
    val reason = remember(row) { mutableStateOf("") }
    val busy = remember(row) { mutableStateOf(false) }
    val error = remember(row) { mutableStateOf("") }
    // Generated once per row, so every save attempt from this dialog sends the same operation_id.
    val operationId = remember(row) { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // While a save runs, neither an outside tap nor the close button can dismiss the dialog.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            if (row.flag("can_edit")) {
                // Enabled when not busy and either still in view mode, or in edit mode with a
                // trimmed reference and reason of at least three characters each.
                TextButton(
                    onClick = {
                        if (!edit.value) {
                            edit.value = true
                            // The first press only switches the mode and sends nothing.
                            return@TextButton
                        }
                        if (busy.value) return@TextButton
                        scope.launch {
                            // Setting busy disables both buttons until the request finishes.
                            busy.value = true
                            error.value = ""
                            try {
                                // Only fields the row's flags allow are sent; the others are left
                                // out of the form.
                                val form = mutableMapOf<String, String>()
                                if (row.flag("can_edit_amount")) {
                                    form["gross_amount"] = gross.value
                                }
                                if (row.flag("can_edit_commission")) {
                                    form["commission_amount"] = fee.value
                                }
                                if (row.flag("can_edit_reference")) {
                                    form["reference"] = reference.value
                                }
                                // The note is sent when it may be edited and either another field
                                // is being sent or the trimmed note differs from the row's note.
                                // For example, with no other editable field and an unchanged note,
                                // no note is sent.
                                if (row.flag("can_edit_note") && (form.isNotEmpty() || note.value.trim() != text(row, "note").trim())) {
                                    form["note"] = note.value
                                }
                                // The reason and the row's revision are always sent, even when no
                                // field could be edited.
                                form["reason"] = reason.value
                                form["revision"] = text(row, "revision")
                                // The id and operation_id are added last, so they override any
                                // same-named form entries.
                                val response = api.nativeSave(bearer, branch, "erp-account-statement", form + mapOf("id" to text(row, "id"), "operation_id" to operationId))
                                if (response.flag("ok")) {
                                    // onSaved closes this dialog, and the parent then reloads the
                                    // statement.
                                    onSaved()
                                } else {
                                    error.value = text(response, "error").ifBlank { "Не удалось сохранить операцию." }
                                }
                            } catch (exception: CancellationException) {
                                // Cancellation is rethrown so it is not reported as a failed save.
                                throw exception
                            } catch (_: Exception) {
                                // Any other failure, such as a network or parsing error, shows a
                                // hint to check the amount and retry.
                                error.value = "Не удалось сохранить операцию. Проверьте сумму и повторите."
                            } finally {
                                // busy is cleared on every outcome, so the dialog can be used
                                // again after a failure.
                                busy.value = false
                            }
                        }
                    },
                    enabled = !busy.value && (!edit.value || reference.value.trim().length >= 3 && reason.value.trim().length >= 3),
                ) { Text(if (edit.value) "Сохранить" else "Исправить") }
            }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy.value) { Text("Закрыть") } },
        title = { Text(if (edit.value) "Исправление операции" else "Операция по счету") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(text(row, "transaction_no"), fontWeight = FontWeight.Bold)
                Text(text(row, "transaction_date"), color = statementMuted)
                if (!edit.value) {
                    StatementValue("Сумма до комиссии", row.number("gross_amount"))
                    // When commission_known is false, no amount is shown, even if the row has a
                    // commission_amount.
                    Text(
                        if (row.flag("commission_known")) "Комиссия: ${statementMoney(row.number("commission_amount"))}" else "Комиссия не указана",
                        color = statementMuted,
                    )
                    // The net amount is shown in the accent colour as the money that actually
                    // moved.
                    StatementValue("Фактическое движение", row.number("net_amount"), statementAccent)
                    // Shows the reference state, which is the reference or transaction_no.
                    Text(reference.value)
                    if (note.value.isNotBlank()) Text(note.value)
                    Text("Версия: ${text(row, "revision")}", color = statementMuted)
                } else {
                    // The server's edit hint is shown only when it is not blank.
                    if (text(row, "edit_hint").isNotBlank()) Text(text(row, "edit_hint"), color = statementMuted, fontSize = 12.sp)
                    // The commission field and the live total sit inside this block, so neither
                    // appears unless the amount is editable.
                    if (row.flag("can_edit_amount")) {
                        // The label is chosen from the row: a transfer, then a negative
                        // amount_delta as a debit, otherwise a credit.
                        OutlinedTextField(
                            gross.value,
                            { gross.value = it.take(18) },
                            Modifier.fillMaxWidth(),
                            label = { Text(if (row.flag("is_transfer")) "Сумма перевода" else if (row.number("amount_delta") < 0) "Списание без комиссии" else "Сумма зачисления") },
                            singleLine = true,
                        )
                        // Stays visible but disabled when the commission may not be edited.
                        OutlinedTextField(
                            fee.value,
                            { fee.value = it.take(18) },
                            Modifier.fillMaxWidth(),
                            enabled = row.flag("can_edit_commission"),
                            label = { Text("Комиссия") },
                            singleLine = true,
                        )
                        // A decimal comma is accepted; text that does not parse counts as 0 in the
                        // preview only.
                        val grossValue = gross.value.replace(',', '.').toDoubleOrNull() ?: 0.0
                        val feeValue = fee.value.replace(',', '.').toDoubleOrNull() ?: 0.0
                        // For a credit the preview is gross minus commission, and a transfer
                        // ignores the commission; for a debit it is gross plus commission. With
                        // gross "1000,50" and commission "50", that gives 950.5 for a credit and
                        // 1050.5 for a debit.
                        StatementValue(
                            label = if (row.number("amount_delta") >= 0) "Фактически зачислено" else "Всего списано",
                            value = if (row.number("amount_delta") >= 0) grossValue - if (row.flag("is_transfer")) 0.0 else feeValue else grossValue + feeValue,
                        )
                    }
                    // Even when disabled, a reference shorter than three characters still blocks
                    // saving.
                    OutlinedTextField(
                        reference.value,
                        { reference.value = it.take(190) },
                        Modifier.fillMaxWidth(),
                        enabled = row.flag("can_edit_reference"),
                        label = { Text("Референс") },
                    )
                    OutlinedTextField(
                        note.value,
                        { note.value = it.take(500) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Заметка") },
                        minLines = 2,
                    )
                    // A reason of at least three characters is required before saving.
                    OutlinedTextField(reason.value, { reason.value = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Причина исправления") }, minLines = 2)
                    Text("Исходные значения и причина сохраняются в журнале.", color = statementMuted, fontSize = 12.sp)
                }
                // Save errors appear in both modes, under the fields.
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/**
 * The label takes the remaining width and wraps; the formatted amount stays bold on the right.
 */
@Composable
internal fun StatementValue(label: String, value: Double, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(1f), fontSize = 13.sp)
        Text(statementMoney(value), color = color, fontWeight = FontWeight.Bold)
    }
}

/**
 * The panel becomes clickable only when onClick is given; otherwise it is a plain bordered card.
 */
@Composable
internal fun StatementPanel(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)),
        RoundedCornerShape(16.dp),
        Color(0xFF0C1D2A),
        border = BorderStroke(1.dp, Color(0xFF1B3A50)),
    ) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }
}

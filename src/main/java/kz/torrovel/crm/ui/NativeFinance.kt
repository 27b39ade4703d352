/*
 * Shows and edits one branch's payment data for a wash queue entry, or the branch's payment rules
 * when queueId is 0. NativeFinance holds the screen state and passes it, as MutableState holders,
 * to top-level suspend helpers. nativeFinanceLoad fills a per-user, per-branch NativeCache and the
 * screen JSON, showing cached data before the network answer. nativeFinanceSave writes each change
 * to the phone journal under "finance:$queueId" and tries to send it at once. A polling effect in
 * the screen watches that same journal key, so changes left pending while offline are resolved
 * later.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.math.BigDecimal
import kotlin.math.abs
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.SessionStore
import retrofit2.HttpException
import kz.torrovel.crm.data.NativeOutboxSync
import androidx.compose.material3.Checkbox
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope

/**
 * Turns an amount in minor units into a two-decimal string by moving the decimal point two places
 * left, e.g. "12345" becomes "123.45" and "5" becomes "0.05". Text that BigDecimal cannot parse
 * falls back to "0.00" rather than throwing.
 */
internal fun minorMoney(v: String): String =
    runCatching { BigDecimal(v).movePointLeft(2).toPlainString() }.getOrDefault("0.00")

/**
 * Branch-level payment rules when queueId is 0; otherwise the payments, discounts, completion,
 * cancellation and payment history of one queue entry.
 */
@Composable
fun NativeFinance(
    api: MobileApi,
    bearer: String,
    branch: Long,
    queueId: Long = 0,
    onBack: () -> Unit,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    // Payment history event picked for reversal; any non-null value opens the reversal dialog at
    // the bottom of this function.
    val reverseEvent = remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on branch and queueId, so opening another entry or branch drops the previous screen
    // data before the first load.
    val data = remember(branch, queueId) { mutableStateOf<JsonObject?>(null) }
    // Set by nativeFinanceLoad to "organizationId:userId" and used as the journal owner for saves
    // and snapshots.
    val owner = remember(branch) { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Null until the first load restores the session; the polling effect below waits for it.
    val finances = remember(branch) { mutableStateOf<NativeCache?>(null) }
    val loading = remember { mutableStateOf(false) }
    // True while the newest journal entry for this queue is still pending; it disables every
    // action button so the same change is not queued twice.
    val pending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val drafts = remember(queueId, branch) { mutableMapOf<String, String>() }

    suspend fun load() {
        nativeFinanceLoad(context, branch, api, bearer, queueId, loading, finances, owner, data, error)
    }

    // Runs on first composition and again whenever branch or queueId changes.
    LaunchedEffect(branch, queueId) { load() }

    // Used as an effect key, so the retry effect below restarts when the loaded order object
    // changes.
    val order = data.value?.let { objectOrNull(it, "order") }
    // Reloads a few times until the server has created the order for this queue entry.
    LaunchedEffect(queueId, order) {
        // The settings screen (queueId 0) has no order, and an order that is already present needs
        // no retry.
        if (queueId <= 0 || data.value?.let { objectOrNull(it, "order") } != null) return@LaunchedEffect
        // Makes at most four attempts, 1250 ms apart, about five seconds in total. Each attempt
        // flushes the outbox and reloads, and the effect stops as soon as the reloaded data
        // contains an order.
        repeat(4) { delay(1250); withContext(Dispatchers.IO) { nativeFinanceFlush(context) }; load(); if (data.value?.let { objectOrNull(it, "order") } != null) return@LaunchedEffect }
    }

    // Polls the local journal for the outcome of queued finance changes.
    LaunchedEffect(finances.value, queueId) {
        // The loop starts only once a cache exists and restarts when the cache or queue changes.
        val cache = finances.value ?: return@LaunchedEffect
        var wasPending = false
        while (true) {
            val snapshot = withContext(Dispatchers.IO) { nativeFinanceSnapshot(cache, branch, owner) }
            // Uses the newest journal entry for this queue, the same entity key that
            // nativeFinanceSave writes.
            val entry = snapshot.entries.lastOrNull { it.journal.entity == "finance:$queueId" }
            val state = entry?.state
            pending.value = state == "pending"
            // Acts only on a change from pending to accepted or rejected, so an entry that was
            // already settled when polling began does not close or reload the screen.
            if (wasPending && state == "accepted") {
                // Completion or cancellation ends the screen. Any other accepted change reloads
                // the data so the totals show the server's numbers.
                if (entry!!.fields["action"] in listOf("complete", "cancel")) onFinished() else { load(); error.value = "Подтверждено сервером" }
            }
            // The rejection text is looked up by journal id and becomes empty when the snapshot
            // has none.
            if (wasPending && state == "rejected") error.value = snapshot.errors[entry!!.journal.id] ?: ""
            wasPending = pending.value
            // Checks the journal every two seconds for as long as the effect is alive.
            delay(2_000)
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text("Назад") }
        Heading("Оплата и скидки")
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Note(error.value)
        if (pending.value) Note("Изменение ожидает отправки. Повторно сохранять не нужно.")
        // The manual refresh appears only while nothing is displayed, neither cached nor loaded
        // data.
        if (data.value == null) TextButton(onClick = { scope.launch { load() } }, enabled = !loading.value && !pending.value) { Text("Обновить платежи") }

        val current = data.value
        if (current != null) {
            val settings = current.getAsJsonObject("settings")
            val currentOrder = objectOrNull(current, "order")
            val queue = objectOrNull(current, "queue")
            if (queueId == 0L) {
                // Each rule field is remembered per settings object, so a reload that brings new
                // settings discards unsaved edits.
                val salaryBasis = remember(settings) { mutableStateOf(text(settings!!, "salary_basis")) }
                // Keeps only the first five characters, so a value such as "08:00:00" is edited as
                // "08:00".
                val dayStart = remember(settings) { mutableStateOf(text(settings!!, "day_start").take(5)) }
                val enabled = remember(settings) { mutableStateOf(text(settings!!, "enabled") == "1") }
                val adminRules = remember(settings) { mutableStateOf(text(settings!!, "admin_rules") == "1") }
                Heading("Правила этой мойки")
                Picker(
                    "Начислять исполнителю",
                    if (salaryBasis.value == "gross") "От полной стоимости" else "После скидки",
                    listOf("gross" to "От полной стоимости", "net" to "После скидки"),
                ) { salaryBasis.value = it }
                Field("Начало отчётного дня · ЧЧ:ММ", dayStart.value) { dayStart.value = it }
                // Only the owner sees the switches for enabling the new flow and for admin rule
                // editing.
                if (text(current, "owner") == "true") {
                    FinanceCheck("Включить новые оплаты и скидки", enabled.value) { enabled.value = it }
                    FinanceCheck("Разрешить администратору менять правила начисления", adminRules.value) { adminRules.value = it }
                }
                Button(
                    onClick = { scope.launch { nativeFinanceSettings(salaryBasis, dayStart, enabled, adminRules, onFinished, loading, finances, branch, queueId, owner, pending, error, context, api, bearer, data) } },
                    enabled = !loading.value && !pending.value,
                ) { Text("Сохранить") }
            } else if (currentOrder == null) {
                Heading("Заявка №$queueId")
                Text("Стоимость ${queue?.let { text(it, "total_amount") }} ₸. Сейчас действует прежний порядок оплаты.")
                // Moving to the new flow is offered only when the branch has it enabled and the
                // entry is waiting or being washed.
                if (text(settings!!, "enabled") == "1" && queue?.let { text(it, "status") } in listOf("waiting", "washing")) {
                    Button(
                        onClick = { scope.launch { nativeFinanceEnroll(onFinished, loading, finances, branch, queueId, owner, pending, error, context, api, bearer, data) } },
                        enabled = !loading.value && !pending.value,
                    ) { Text("Перейти на новый порядок оплаты") }
                }
            } else {
                // The paid total comes from the screen root, not from the order object.
                val paid = text(current, "paid_minor").toLongOrNull() ?: 0L
                // The remainder can be negative: with net_minor 10000 and paid_minor 12000, left
                // is -2000, which shows as "Переплата 20.00 ₸".
                val left = (text(currentOrder, "net_minor").toLongOrNull() ?: 0L) - paid
                Heading("Заявка №$queueId")
                Panel {
                    listOf(
                        "До скидки" to text(currentOrder, "gross_minor"),
                        "К оплате" to text(currentOrder, "net_minor"),
                        "Оплачено" to paid.toString(),
                        (if (left < 0L) "Переплата" else "Остаток") to abs(left).toString(),
                    ).forEach { (label, value) ->
                        Row {
                            Text(label, Modifier.weight(1f))
                            Text(minorMoney(value) + " ₸", fontWeight = FontWeight.Bold)
                        }
                    }
                    Note("Начисление исполнителям: " + (if (text(currentOrder, "salary_basis") == "gross") "до скидки" else "после скидки"))
                }

                if (text(current, "can_pay") == "true" && queue?.let { text(it, "status") } != "cancelled") {
                    // Only client-paid orders (company_id missing or 0) with something still owed
                    // can take a payment.
                    if ((text(currentOrder, "company_id").toLongOrNull() ?: 0L) == 0L && left > 0L) {
                        // Keyed on the remainder, so the amount field clears after a payment
                        // changes it.
                        val amount = remember(left) { mutableStateOf("") }
                        val method = remember { mutableStateOf("cash") }
                        val comment = remember { mutableStateOf("") }
                        // Reads the typed amount in minor units and accepts a comma as the decimal
                        // separator: "12,5" becomes 1250. "12.345" would leave a fraction of a
                        // minor unit, so longValueExact throws and the result is null.
                        val enteredMinor = runCatching { BigDecimal(amount.value.replace(',', '.')).movePointRight(2).longValueExact() }.getOrNull()
                        Panel {
                            Heading("Принять оплату")
                            Note("Для смешанной оплаты внесите каждую часть отдельно. Остаток к оплате: " + minorMoney(left.toString()) + " ₸.")
                            Field("Сумма этой части, ₸", amount.value) { amount.value = it }
                            val methods = listOf("cash" to "Наличные", "card" to "POS-терминал", "kaspi" to "Kaspi", "bank" to "Перечисление")
                            // method.value always holds one of the keys listed here, because the
                            // picker only writes those keys.
                            Picker("Способ", methods.first { it.first == method.value }.second, methods) { method.value = it }
                            Field("Комментарий — необязательно", comment.value) { comment.value = it }
                            // The button stays disabled unless the part is between 1 minor unit
                            // and the full remainder, so overpaying in one step is not possible.
                            Button(
                                onClick = { scope.launch { nativeFinancePayment(amount, method, comment, onFinished, loading, finances, branch, queueId, owner, pending, error, context, api, bearer, data) } },
                                enabled = !loading.value && !pending.value && enteredMinor != null && enteredMinor in 1L..left,
                            ) { Text("Принять оплату") }
                        }
                    }
                }

                if (text(current, "can_discount") == "true" && queue?.let { text(it, "status") } != "cancelled") {
                    // Discounts use the same condition as payments: client-paid and not yet fully
                    // settled.
                    if ((text(currentOrder, "company_id").toLongOrNull() ?: 0L) == 0L && left > 0L) {
                        val discountValue = remember { mutableStateOf("0") }
                        val discountKind = remember { mutableStateOf("percent") }
                        val discountShare = remember { mutableStateOf("50") }
                        val discountReason = remember { mutableStateOf("") }
                        Panel {
                            NativeFinanceDiscountPanel(current, scope, finances, owner, branch, queueId, context, onFinished, data, api, bearer, currentOrder, discountValue, discountKind, discountShare, discountReason, loading, pending, error)
                        }
                    }
                }

                // Completion is offered only while the order is open and the entry is being
                // washed.
                if (text(currentOrder, "closed_at").isEmpty() && queue?.let { text(it, "status") } == "washing") {
                    // Counts as a linked company only when the id parses to a positive number;
                    // otherwise the id is treated as absent.
                    val linkedCompany = text(current, "linked_company_id").takeIf { (it.toLongOrNull() ?: 0L) > 0L } ?: ""
                    val company = remember(currentOrder, linkedCompany) {
                        // Chooses the initial payer in this order: the linked company, then the
                        // order's company_id, then "0", which means the client.
                        mutableStateOf(linkedCompany.ifBlank { text(currentOrder, "company_id").ifBlank { "0" } })
                    }
                    Panel {
                        Heading("Завершить мойку")
                        // "0" stands for the client and comes first; the branch's companies follow
                        // by id.
                        val payers = listOf("0" to "Клиент") + rows(current, "companies").map { text(it, "id") to text(it, "name") }
                        if (linkedCompany.isEmpty()) {
                            Note("Сохраним начисления исполнителям и освободим бокс. Неоплаченный остаток останется долгом.")
                            // An unknown payer id still shows the client label instead of an empty
                            // picker.
                            Picker("Плательщик", payers.firstOrNull { it.first == company.value }?.second ?: "Клиент", payers) { company.value = it }
                        } else {
                            Note("Плательщик: " + text(current, "linked_company_name").ifBlank { payers.firstOrNull { it.first == company.value }?.second ?: "" } + ". На счёт компании попадёт только неоплаченный остаток.")
                        }
                        Button(
                            onClick = { scope.launch { completeOrderAction(currentOrder, company, onFinished, loading, finances, branch, queueId, owner, pending, error, context, api, bearer, data) } },
                            enabled = !loading.value && !pending.value,
                        ) { Text(if (linkedCompany.isEmpty()) "Завершить мойку" else "Завершить на счёт компании") }
                    }
                }

                // Cancellation is limited to waiting entries and to users who may give discounts,
                // and it needs a non-blank reason.
                if (queue?.let { text(it, "status") } == "waiting" && text(current, "can_discount") == "true") {
                    val reason = remember { mutableStateOf("") }
                    Panel {
                        Heading("Отменить заявку")
                        Note("Отмена доступна после возврата предоплаты. История платежей сохранится.")
                        Field("Причина", reason.value) { reason.value = it }
                        Button(
                            onClick = { scope.launch { cancelOrderAction(reason, onFinished, loading, finances, branch, queueId, owner, pending, error, context, api, bearer, data) } },
                            enabled = !loading.value && !pending.value && reason.value.isNotBlank(),
                        ) { Text("Отменить заявку") }
                    }
                }
                // The history panel receives reverseEvent so that choosing a payment there opens
                // the dialog below.
                Panel { with(NativeFinanceHistory(current, reverseEvent, loading, pending)) { invoke() } }
            }
        }
    }

    val event = reverseEvent.value
    if (event != null) {
        // Keyed on the event, so each payment picked for reversal starts with an empty reason.
        val reason = remember(event) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!loading.value) reverseEvent.value = null },
            confirmButton = { NativeFinanceSubmitButton(scope, finances, owner, branch, queueId, context, onFinished, data, api, bearer, event, reason, loading, pending, error, reverseEvent) },
            dismissButton = { TextButton(onClick = { reverseEvent.value = null }, enabled = !loading.value) { Text("Назад") } },
            title = { Text("Отменить платёж") },
            text = {
                Column {
                    Text(minorMoney(text(event, "amount_minor")) + " ₸")
                    Field("Причина", reason.value) { reason.value = it }
                    Note("Отмена сохранится отдельной записью в журнале.")
                }
            },
        )
    }
}


// Loads the finance screen: restores the session and cache when needed, shows cached data first,
// fetches the finance data from the server, stores it, and sets the loading flag and any error message.
internal suspend fun nativeFinanceLoad(context: Context, profileId: Long, api: MobileApi, token: String, queueId: Long, loading: MutableState<Boolean>, cache: MutableState<NativeCache?>, queueKey: MutableState<String>, finance: MutableState<JsonObject?>, error: MutableState<String>) {
    // Sets the loading flag and clears any old error before the attempt; the finally block always
    // lowers the flag again.
    setLoading(loading, true)
    setError(error, "")
    try {
        // The session and cache are restored only once. Later calls reuse the cache held in state.
        if (cache(cache) == null) {
            val session = withContext(Dispatchers.IO) {
                SessionStore(context).restoreSession()
            }
                ?: kotlin.error("Требуется вход")
            setQueueKey(queueKey, "${session.organization?.id}:${session.user?.id}")
            // The cache is namespaced per organization, user and branch, e.g. "7:42:3".
            setCache(cache, NativeCache(context, "${queueKey(queueKey)}:$profileId"))
        }
        // Cached data is shown only if nothing is displayed yet, so the user sees something while
        // offline.
        if (finance(finance) == null) {
            val cachedFinance = withContext(Dispatchers.IO) { cache(cache)?.get("finance:${queueId}", JsonObject::class.java) }
            setFinance(finance, cachedFinance)
        }
        val response = api.nativeScreen(token, profileId, "finance", mapOf("queue_id" to queueId.toString()))
        // On a server-reported failure the data already shown stays on screen, and only the
        // server's error text is displayed.
        if (response.text("ok") != "true") {
            setError(error, response.text("error"))
            return
        }
        setFinance(finance, response)
        // Stores the fresh answer under the same key that is read above, so the next offline open
        // shows it.
        withContext(Dispatchers.IO) { cache(cache)?.put("finance:${queueId}", response) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On 401 or 403 the displayed data is cleared so that data the user may no longer see does
        // not stay visible. Other failures choose their text by whether cached data is present.
        val message = if (e is HttpException && e.code() in listOf(401, 403)) {
            setFinance(finance, null)
            "Нет доступа. Войдите заново или уточните права."
        } else if (finance(finance) == null) {
            "Для первой загрузки оплат нужна связь."
        } else {
            "Показана сохранённая сумма. Платёж сохранится на телефоне и отправится при появлении связи."
        }
        setError(error, message)
    } finally {
        setLoading(loading, false)
    }
}

/**
 * Thin accessors over the state holders passed in by the screen.
 */
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun cache(state: MutableState<NativeCache?>): NativeCache? = state.value
private fun setCache(state: MutableState<NativeCache?>, value: NativeCache) { state.value = value }
private fun queueKey(state: MutableState<String>): String = state.value
private fun setQueueKey(state: MutableState<String>, value: String) { state.value = value }
private fun finance(state: MutableState<JsonObject?>): JsonObject? = state.value
private fun setFinance(state: MutableState<JsonObject?>, value: JsonObject?) { state.value = value }
private fun setError(state: MutableState<String>, value: String) { state.value = value }

/**
 * Saves one finance change on the phone under "finance:$queueId", sends it at once, then reloads
 * or closes the screen when the server accepted it, or shows its rejection.
 */
internal suspend fun nativeFinanceSave(
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    cacheState: MutableState<NativeCache?>,
    branch: Long,
    queueId: Long,
    ownerState: MutableState<String>,
    sentState: MutableState<Boolean>,
    statusState: MutableState<String>,
    context: Context,
    api: MobileApi,
    bearer: String,
    journalState: MutableState<JsonObject?>,
    fields: Map<String, String>
) {
    // The busy flag also disables the screen's buttons until the save finishes.
    setBusy(busy, true)
    try {
        // Requires a cache, which exists only after nativeFinanceLoad has restored the session.
        val cache = readCache(cacheState) ?: error("Сначала загрузите заявку")
        val journalId = withContext(Dispatchers.IO) {
            val owner = readOwner(ownerState)
            // Builds the journal title from the action, e.g. a payment for entry 15 becomes
            // "Оплата · №15". Unknown actions fall back to "Изменение".
            val label = mapOf(
                "payment" to "Оплата",
                "discount" to "Скидка",
                "complete" to "Завершение",
                "cancel" to "Отмена",
                "reverse" to "Возврат",
                "enroll" to "Предоплата",
                "settings" to "Правила начислений"
            )[fields["action"]] ?: "Изменение"
            // The entity key matches the one the screen polls. Adding queue_id last overrides any
            // queue_id already in fields.
            cache.saveApiOperation(
                owner,
                branch,
                "finance",
                "$label · №$queueId",
                "finance:$queueId",
                fields + ("queue_id" to queueId.toString())
            )
        }
        // Marks the change as pending before sending, so the screen blocks repeat saves even if
        // the send fails.
        setSent(sentState, true)
        setStatus(
            statusState,
            "Сохранено на телефоне. Ожидает подтверждения сервера."
        )
        // Tries to send at once. While offline the entry stays in the journal for a later flush.
        withContext(Dispatchers.IO) {
            nativeFinanceFlush(context)
        }
        val snapshot = withContext(Dispatchers.IO) {
            cache.snapshot(
                readOwner(ownerState),
                branch
            )
        }
        // Finds this save's own entry by its journal id. It is neither accepted nor rejected while
        // still pending, and then the screen's polling loop settles it later.
        val entry = snapshot.entries.firstOrNull { it.journal.id == journalId }
        when (entry?.state) {
            "accepted" -> {
                setSent(sentState, false)
                if (fields["action"] in listOf("complete", "cancel")) {
                    onDone()
                } else {
                    // The reload clears statusState at its start and lowers busy in its finally
                    // block, which is why the confirmation text is set only after the reload.
                    nativeFinanceLoad(
                        context,
                        branch,
                        api,
                        bearer,
                        queueId,
                        busy,
                        cacheState,
                        ownerState,
                        journalState,
                        statusState
                    )
                    setStatus(statusState, "Подтверждено сервером")
                }
            }

            "rejected" -> {
                // The rejection text is looked up by journal id and is empty when none was
                // recorded.
                setSent(sentState, false)
                setStatus(
                    statusState,
                    snapshot.errors[journalId].orEmpty()
                )
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Shows the exception's own message, such as the missing-cache one above, or a generic
        // save failure.
        setStatus(
            statusState,
            e.message ?: "Не удалось сохранить оплату"
        )
    } finally {
        setBusy(busy, false)
    }
}

/**
 * Thin accessors used by nativeFinanceSave.
 */
private fun readCache(state: MutableState<NativeCache?>): NativeCache? = state.value
private fun readOwner(state: MutableState<String>): String = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSent(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setStatus(state: MutableState<String>, value: String) { state.value = value }

// Checkbox followed by its localized label.
@Composable
private fun FinanceCheck(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    // Top alignment, together with the label's top padding, lines the label's first line up with
    // the checkbox even when the label wraps.
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(checked = checked, onCheckedChange = onChecked)
        Text(label, modifier = Modifier.padding(top = 12.dp))
    }
}

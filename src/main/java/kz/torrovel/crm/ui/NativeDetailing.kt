/*
 * Builds the detailing screen of the CRM as a tabbed Compose view for orders, a new order,
 * services, stock and settings, backed by a per-user, per-branch NativeCache. NativeDetailing owns
 * the screen state and does three things: it loads through loadDetailing, polls the cache's
 * journal every two seconds to reload after accepted commands, and writes the order draft to the
 * cache once it is hydrated and has been left unchanged for 200 ms. The tab composables render
 * rows from the server JSON and turn form input into string field maps, mostly under "detailing:"
 * keys. NativeDetailing wraps those maps in commands launched in its coroutine scope.
 * nativeDetailingLoad shows the load order: restore the session, open the cache and read the
 * cached state, then refresh from the API.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import android.content.Context
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.SessionStore
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.text.font.FontWeight
import java.math.BigDecimal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.util.UUID
import androidx.compose.material3.Text

/**
 * Screen entry point: the composable that holds the state, starts the three effects and routes
 * each tab's callbacks into commands that receive every state holder they may update.
 */
@Composable
fun NativeDetailing(
    api: MobileApi,
    bearer: String,
    branch: Long,
    onBack: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by branch, so switching branch starts again with a null cache, no data, an empty queue
    // and an unhydrated draft, while busy, origin, the selected tab and the message carry over.
    val cache = remember(branch) { mutableStateOf<NativeCache?>(null) }
    val busy = remember { mutableStateOf(false) }
    val origin = remember { mutableStateOf("") }
    val draft = remember(branch) { mutableStateOf(DetailingDraft()) }
    val selectedTab = remember { mutableStateOf("orders") }
    val data = remember(branch) { mutableStateOf<JsonObject?>(null) }
    // Starts as an empty string, which the header treats the same as no message.
    val message = remember { mutableStateOf<String?>("") }
    val queue = remember(branch) { mutableStateOf(NativeJournalSnapshot.EMPTY) }
    val draftHydrated = remember(branch) { mutableStateOf(false) }

    // The stored draft is applied before draftHydrated is set, so the save effect cannot
    // overwrite it with an empty DetailingDraft. origin is the journal's owner key.
    suspend fun load() {
        loadDetailing(ctx, branch, api, bearer, busy, cache, origin, draft, data, queue, draftHydrated, message)
    }

    // Each command is saved in the phone's journal, sent right away and followed by a reload
    // (enqueue); its message or error is shown above the tabs.
    fun call(command: suspend () -> Unit) {
        // Runs in the composition's scope, so a command still running is cancelled when the screen
        // leaves composition.
        scope.launch { command() }
    }

    // Polls the journal and reloads once a pending detailing command has been accepted.
    suspend fun loadJournal() {
        // With no cache yet the loop ends at once; LaunchedEffect(cache.value) starts it again
        // once the load has set a cache.
        val active = cache.value ?: return
        var old = emptySet<String>()
        while (true) {
            delay(2000)
            val snapshot = withContext(Dispatchers.IO) { active.snapshot(origin.value, branch) }
            // Collects the ids of pending journal entries whose entity starts with "detailing:",
            // the prefix used by the keys built in saveServiceCard, saveMaterial and saveReceipt.
            val now = snapshot.entries.filter { it.journal.entity.startsWith("detailing:") && it.state == "pending" }.map { it.journal.id }.toSet()
            // Reloads only when an id that was pending on the last tick has left the pending set
            // and now shows as accepted; e.g. old {a, b}, now {b}, with a accepted, triggers one
            // load().
            if (old.minus(now).any { id -> snapshot.entries.any { it.journal.id == id && it.state == "accepted" } })
                load()
            old = now
            // Assigns only on inequality, so an unchanged snapshot does not replace the state
            // value every two seconds.
            if (snapshot != queue.value) queue.value = snapshot
        }
    }

    // Acts as a debounce: a new draft value restarts the LaunchedEffect and cancels this coroutine
    // during the delay, so only a draft left alone for 200 ms is written; five keystrokes 100 ms
    // apart give one write.
    suspend fun saveDraft() {
        delay(200)
        cache.value?.let {
            withContext(Dispatchers.IO) {
                saveDraft(it, draft)
            }
        }
    }

    // Reruns the load whenever the branch changes.
    LaunchedEffect(branch) { load() }
    LaunchedEffect(cache.value) { loadJournal() }
    // Keyed on both values, so the first save runs only once hydration flips to true, and again
    // after each later draft change.
    LaunchedEffect(draft.value, draftHydrated.value) {
        if (draftHydrated.value) saveDraft()
    }
    // Back presses go through the same tab-aware rule as the header button.
    BackHandler { goBack(onBack, selectedTab) }
    // Uses the same filter as loadJournal, so the banner counts only pending detailing entries.
    val pending = queue.value.entries.count { it.journal.entity.startsWith("detailing:") && it.state == "pending" }

    // No scroll of its own: the workspace shows the screen in its LazyColumn, which scrolls it.
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        TextButton(onClick = { goBack(onBack, selectedTab) }) { Text("Детейлинг") }
        Heading("Детейлинг")
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each id matches a branch of the when below; "orders" is served by its else branch.
            // The current tab's button is disabled.
            listOf("orders" to "Заказы", "new" to "＋ Заказ", "services" to "Услуги", "stock" to "Склад", "settings" to "Настройки").forEach { (id, label) ->
                TextButton(enabled = selectedTab.value != id, onClick = { selectedTab.value = id }) { Text(label) }
            }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Blank messages are hidden, so the empty string that a successful load writes clears the
        // note.
        message.value?.takeIf { it.isNotBlank() }?.let { Note(it) }
        if (pending > 0) Note("Ожидают отправки: $pending")
        val content = data.value
        if (content == null) {
            // Manual refresh is offered only while there is no data at all, e.g. after a failed
            // first load with nothing cached.
            Button(enabled = !busy.value, onClick = { scope.launch { load() } }) { Text("Обновить") }
        } else when (selectedTab.value) {
            // createDetailing resets the draft and returns to the orders tab once the order is saved.
            "new" -> DetailingNewOrder(content, draft.value, { draft.value = it }, { fields ->
                call { createDetailing(fields + ("action" to "create_order"), draft, busy, cache, branch, origin, message, queue, ctx, api, bearer, data, draftHydrated, selectedTab) }
            })
            "services" -> DetailingServices(content, busy.value) { entity, fields ->
                call { addService(entity, fields, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            }
            "stock" -> DetailingStock(content, busy.value) { entity, label, fields ->
                call { enqueueDetailing(entity, label, fields, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            }
            "settings" -> DetailingSettings(content, busy.value) { fields ->
                call { enqueueDetailingSettings(fields, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            }
            else -> DetailingOrders(content, busy.value, { orderId, status, actual ->
                call { enqueueDetailingStatusChange(orderId, status, actual, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            }, { orderId, amount, method ->
                call { recordPayment(orderId, amount, method, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            })
        }
    }
}

/**
 * From any other tab, back first returns to orders; only from orders does it leave through onBack.
 */
private fun goBack(onBack: () -> Unit, selectedTab: MutableState<String>) {
    if (selectedTab.value != "orders") selectedTab.value = "orders" else onBack()
}

// Loads the detailing screen: on first run restores the session and reads the cached
// draft, detailing and journal snapshot, then refreshes the detailing from the server.
// Any failure other than cancellation leaves the cached data and shows a message.
internal suspend fun nativeDetailingLoad(
    context: Context,
    branch: Long,
    api: MobileApi,
    screen: String,
    loading: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    userKey: MutableState<String>,
    draft: MutableState<DetailingDraft>,
    data: MutableState<JsonObject?>,
    journal: MutableState<NativeJournalSnapshot>,
    cacheReady: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Shown as the progress bar in NativeDetailing; the finally block clears it on every exit
    // path.
    loading.value = true
    try {
        // Runs only while no cache exists, i.e. on the first load for the current branch state.
        if (cache.value == null) {
            // checkNotNull throws IllegalStateException with the login prompt when no session is
            // restored, and the catch shows that text as the message.
            val session = checkNotNull(withContext(Dispatchers.IO) { SessionStore(context).restoreSession() }) { "Требуется вход" }
            // The key joins organization and user ids; a null id is written as "null" by the
            // string template.
            userKey.value = "${session.organization?.id}:${session.user?.id}"
            // The cache is scoped to user and branch, so branches keep separate drafts, data and
            // journals.
            val nextCache = NativeCache(context, "${userKey.value}:$branch")
            cache.value = nextCache
            val cached = withContext(Dispatchers.IO) {
                Triple(
                    nextCache.get("detailing-draft", DetailingDraft::class.java) ?: DetailingDraft(),
                    nextCache.get("detailing", JsonObject::class.java),
                    nextCache.snapshot(userKey.value, branch)
                )
            }
            // Without a stored draft this falls back to an empty DetailingDraft, and cached
            // detailing may be null.
            draft.value = cached.first
            data.value = cached.second
            journal.value = cached.third
            // Set only after all three cached values are applied; a failed session restore leaves
            // it false, so no draft save runs.
            cacheReady.value = true
        }
        // Fetches the fresh detailing even when cached data was just shown.
        val json = api.nativeScreen(screen, branch, "detailing")
        // check throws IllegalStateException with the server's error text; if that text is blank,
        // the catch falls back to a connection message.
        check(text(json, "ok") == "true") { text(json, "error") }
        data.value = json
        // The non-null assertion holds because the cache was set above or on an earlier run.
        withContext(Dispatchers.IO) { cache.value!!.put("detailing", json) }
        // An empty string, not null, clears any previous message.
        error.value = ""
    } catch (error: CancellationException) {
        // Rethrown so a cancelled load, e.g. one whose LaunchedEffect restarted, is not reported
        // as a lost connection.
        throw error
    } catch (e: Exception) {
        // A non-blank IllegalStateException message wins. Otherwise the text depends on whether
        // any data is shown: none gives the first-load message, cached data gives the offline
        // notice.
        error.value = (e as? IllegalStateException)?.message?.takeIf { it.isNotBlank() }
            ?: if (data.value == null) "Для первой загрузки детейлинга нужна связь." else "Нет связи. Показаны сохранённые данные."
    } finally {
        loading.value = false
    }
}

/**
 * Lists orders as cards whose buttons follow the status flow new → in_progress → ready → issued,
 * with cancel from new. Material usage and payments are entered inline and reported through the
 * two callbacks.
 */
@Composable
internal fun DetailingOrders(root: JsonObject, busy: Boolean, onTransition: (String, String, Map<String, String>) -> Unit, onPay: (String, String, String) -> Unit) {
    // Unknown statuses are shown as their raw value.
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
        // Keyed by the remaining amount too. After a partial payment, a reload with a new
        // remaining value resets the field; e.g. 10000 remaining, 4000 paid, the field then shows
        // 6000.
        val paymentAmount = remember(orderId, remainingForPayment) { mutableStateOf(remainingForPayment) }
        Panel {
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
                    // Shown only for a parsable actual value; norm 1.5 and actual 2 give deviation
                    // 0.5.
                    if (actualValue != null) Text("Факт: $actualValue · отклонение: ${actualValue - planned} ${material.text("unit_name")}", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (status == "ready") {
                // The payment block is skipped when nothing is left to pay or the amount does not
                // parse.
                val remaining = order.text("remaining_amount").toBigDecimalOrNull() ?: BigDecimal.ZERO
                if (remaining > BigDecimal.ZERO) {
                    Field("Сумма оплаты · осталось $remaining ₸", paymentAmount.value, { paymentAmount.value = it })
                    Picker("Способ оплаты", mapOf("cash" to "Наличные", "card" to "POS-терминал", "kaspi" to "Kaspi", "bank" to "Перечисление")[paymentMethod.value] ?: paymentMethod.value, listOf("cash" to "Наличные", "card" to "POS-терминал", "kaspi" to "Kaspi", "bank" to "Перечисление")) { paymentMethod.value = it }
                    val parsedPayment = paymentAmount.value.toBigDecimalOrNull()
                    // Payment is allowed only for 0 < amount ≤ remaining. compareTo ignores scale,
                    // so 5000 against 5000.00 still reads as a full payment.
                    Button(onClick = { onPay(orderId, paymentAmount.value, paymentMethod.value) }, enabled = !busy && parsedPayment != null && parsedPayment > BigDecimal.ZERO && parsedPayment <= remaining) { Text(if (parsedPayment != null && parsedPayment.compareTo(remaining) == 0) "Оплатил полностью" else "Принять часть") }
                }
                // Issuing depends on payment_status from the server, not on the remaining amount
                // computed here.
                Button(onClick = { onTransition(orderId, "issued", emptyMap()) }, enabled = !busy && order.text("payment_status") in listOf("paid", "company_due")) { Text("Выдать автомобиль") }
            }
            // Only in_progress → ready sends data: the edited actual quantities keyed by material
            // id. Other transitions send an empty map.
            when (status) {
                "new" -> { Button(onClick = { onTransition(orderId, "in_progress", emptyMap()) }, enabled = !busy) { Text("Начать работу") }; TextButton(onClick = { onTransition(orderId, "cancelled", emptyMap()) }, enabled = !busy) { Text("Отменить") } }
                "in_progress" -> Button(onClick = { onTransition(orderId, "ready", actualValues) }, enabled = !busy) { Text("Готово и списать материалы") }
            }
        }
    }
}

// Service card form with material norms, followed by the list of existing services.
@Composable
internal fun DetailingServices(
    dashboard: JsonObject,
    saving: Boolean,
    onSave: (String, Map<String, String>) -> Unit
) {
    val services = rows(dashboard, "services")
    val materials = rows(dashboard, "materials")
    // Not keyed, so a half-filled card survives reloads of the dashboard while this tab stays in
    // composition.
    val draftState = remember { mutableStateOf(ServiceCardDraft()) }
    var draft by draftState
    Heading(if (draft.id.isBlank()) "Новая услуга и техкарта" else "Изменить услугу")
    Field("Название услуги", draft.name) { draft = draft.copy(name = it) }
    Field("Цена для клиента, ₸", draft.price) {
        // Keeps only digits and dots, so "1,5" becomes "15"; a second dot makes the value
        // unparsable, which disables saving.
        draft = draft.copy(price = it.filter { c -> c.isDigit() || c == '.' })
    }
    // Any value other than "percent" is shown as a fixed amount.
    Picker(
        "Оплата мастеру",
        if (draft.compensationType == "percent") "Процент от услуги" else "Фиксированная сумма",
        listOf("fixed" to "Фиксированная сумма", "percent" to "Процент от услуги")
    ) { draft = draft.copy(compensationType = it) }
    Field(
        if (draft.compensationType == "percent") "Процент мастеру" else "Сумма мастеру, ₸",
        draft.compensationValue
    ) { draft = draft.copy(compensationValue = it.filter { c -> c.isDigit() || c == '.' }) }
    Panel {
        Heading("Материалы по норме")
        if (materials.isEmpty()) Note("Сначала добавьте материалы на вкладке «Склад».")
        materials.forEach { material ->
            Field(
                "${text(material, "name")} · ${text(material, "unit_name")}",
                draft.materialQuantities[text(material, "id")].orEmpty()
            ) { quantity ->
                draft = draft.copy(
                    materialQuantities = draft.materialQuantities + (text(material, "id") to quantity.filter { c -> c.isDigit() || c == '.' })
                )
            }
        }
    }
    val price = draft.price.toBigDecimalOrNull()
    val compensation = draft.compensationValue.toBigDecimalOrNull()
    // Requires a name plus a parsable price and compensation, both ≥ 0; with "percent",
    // compensation may not exceed 100, so 120 % blocks saving.
    val formValid = draft.name.isNotBlank() && price != null && price >= BigDecimal.ZERO &&
        (compensation != null && compensation >= BigDecimal.ZERO) &&
        (draft.compensationType != "percent" || compensation <= BigDecimal(100))
    // saveServiceCard sends the card and resets the form.
    Button(onClick = { saveServiceCard(onSave, draftState) }, modifier = Modifier.fillMaxWidth(), enabled = !saving && formValid) {
        Text("Сохранить услугу")
    }
    // Dropping back to an empty draft switches the heading back to a new service.
    if (draft.id.isNotBlank()) TextButton(onClick = { draft = ServiceCardDraft() }, enabled = !saving) { Text("Отменить редактирование") }
    Heading("Действующие услуги")
    services.forEach { service ->
        Panel {
            Text(text(service, "name"), fontWeight = FontWeight.Bold)
            Text("${text(service, "price")} ₸")
            // Appends "%" for percent compensation and "₸" otherwise.
            Text("Мастеру: ${text(service, "compensation_value")}${if (text(service, "compensation_type") == "percent") "%" else " ₸"}")
            val materialsTitle = rows(service, "materials")
                .joinToString { "${text(it, "item_name")} ${text(it, "planned_qty")} ${text(it, "unit_name")}" }
            if (materialsTitle.isNotBlank()) Text(materialsTitle)
            // Loads the service into the form. Service materials are keyed by item_id, matching
            // the material ids used by the norm fields above.
            TextButton(
                onClick = {
                    draft = ServiceCardDraft(
                        text(service, "id"),
                        text(service, "name"),
                        text(service, "price"),
                        text(service, "compensation_type").ifBlank { "fixed" },
                        text(service, "compensation_value"),
                        rows(service, "materials").associate { text(it, "item_id") to text(it, "planned_qty") }
                    )
                }
            ) { Text("Редактировать") }
        }
    }
}

// Sends the service card; only materials with a positive quantity go out, as indexed id/qty pairs.
internal fun saveServiceCard(onSave: (String, Map<String, String>) -> Unit, draftState: MutableState<ServiceCardDraft>) {
    var draft by draftState
    // Drops blank, unparsable and zero quantities; {"7": "2", "9": "0"} keeps only 7.
    val materials = draft.materialQuantities.filter { (_, qty) ->
        (qty.toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO
    }
    // An existing service keeps a stable journal key; a new one gets a random UUID key.
    onSave("detailing:service:" + draft.id.ifBlank { UUID.randomUUID().toString() }, buildMap {
        put("action", "save_service_card")
        // "0" marks a new service for the server.
        put("service_id", draft.id.ifBlank { "0" })
        put("name", draft.name)
        put("price", draft.price)
        put("compensation_type", draft.compensationType)
        put("compensation_value", draft.compensationValue)
        // Indexes follow the filtered map's order from 0; the example above sends material_id[0]=7
        // and material_qty[0]=2.
        materials.entries.forEachIndexed { index, (itemId, qty) ->
            put("material_id[$index]", itemId)
            put("material_qty[$index]", qty)
        }
    })
    // Clears the form after handing the fields to onSave.
    draft = ServiceCardDraft()
}

/**
 * Holds two local forms, one for materials and one for stock receipts, followed by the stock
 * balances and recent receipts. Each form hands a key, a label and fields to onAction and then
 * clears itself.
 */
@Composable
internal fun DetailingStock(data: JsonObject, busy: Boolean, onAction: (String, String, Map<String, String>) -> Unit) {
    val stock = data.rows("stock")
    val materials = data.rows("materials")
    val units = data.rows("units")
    val receipts = data.rows("receipts")
    // Both drafts are remembered without keys, so they survive data reloads while the tab is
    // shown.
    val materialState = remember { mutableStateOf(MaterialDraft()) }
    var material by materialState
    val receiptState = remember { mutableStateOf(ReceiptDraft()) }
    var receipt by receiptState

    Heading("Материалы")
    Field("Название материала", material.name, { material = material.copy(name = it) })
    Field("Артикул", material.sku, { material = material.copy(sku = it) })
    // Shows "Выберите" until the draft's unit id matches a loaded unit.
    Picker("Единица измерения", units.firstOrNull { it.text("id") == material.unitId }?.text("name") ?: "Выберите",
        units.map { it.text("id") to it.text("name") }, { material = material.copy(unitId = it) })
    // Numeric inputs keep only digits and the decimal point
    Field("Минимальный остаток", material.minimum,
        { material = material.copy(minimum = it.filter { ch -> ch.isDigit() || ch == '.' }) })
    // Requires a name and a unit; sku and minimum may stay blank.
    Button({ saveMaterial(onAction, materialState) }, Modifier.fillMaxWidth(),
        enabled = !busy && material.name.isNotBlank() && material.unitId.isNotBlank()) { Text("Записать материал") }

    Heading("Приход на склад")
    Picker("Материал", materials.firstOrNull { it.text("id") == receipt.itemId }?.text("name") ?: "Выберите",
        materials.map { it.text("id") to it.text("name") }, { receipt = receipt.copy(itemId = it) })
    Field("Количество", receipt.quantity,
        { receipt = receipt.copy(quantity = it.filter { ch -> ch.isDigit() || ch == '.' }) })
    Field("Закупочная цена за единицу, ₸", receipt.unitCost,
        { receipt = receipt.copy(unitCost = it.filter { ch -> ch.isDigit() || ch == '.' }) })
    Field("Накладная / поставщик", receipt.reference, { receipt = receipt.copy(reference = it) })
    Field("Комментарий", receipt.note, { receipt = receipt.copy(note = it) })
    // Requires a chosen material and a quantity above zero; the unit cost is not checked.
    Button({ saveReceipt(onAction, receiptState) }, Modifier.fillMaxWidth(),
        enabled = !busy && receipt.itemId.isNotBlank() &&
            (receipt.quantity.toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO) { Text("Провести приход") }

    Heading("Остатки")
    if (stock.isEmpty()) {
        Note("На выбранном складе пока нет материалов.")
    }
    for (row in stock) {
        // Unparsable quantities count as zero.
        val available = row.text("available_qty").toBigDecimalOrNull() ?: BigDecimal.ZERO
        val minimum = row.text("min_stock").toBigDecimalOrNull() ?: BigDecimal.ZERO
        Panel {
            Row(Modifier.fillMaxWidth()) {
                Text(row.text("name"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // Loads the stock row into the material form for editing
                TextButton({
                    material = MaterialDraft(row.text("item_id"), row.text("name"), row.text("sku"),
                        row.text("unit_id"), row.text("min_stock"))
                }) { Text("В форму") }
            }
            Text("Доступно: $available ${row.text("unit_name")}")
            Text("В резерве: ${row.text("reserved_qty")} ${row.text("unit_name")}")
            // Flags rows at or below the minimum; available 3 with minimum 5 is flagged, and so is
            // a row with both values missing, since both then count as zero.
            if (available <= minimum) {
                Text("Критический остаток · минимум $minimum", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    if (receipts.isNotEmpty()) {
        Heading("Последние поступления")
        // Shows the first ten rows in the order the server sent them.
        receipts.take(10).forEach {
            Text("${it.text("document_date")} · ${it.text("item_name")} · ${it.text("quantity_delta")} " +
                "${it.text("unit_name")} · ${it.text("unit_cost")} ₸")
        }
    }
}

/**
 * Readers used by saveMaterial and saveReceipt to take the current form value.
 */
private fun materialDraftOf(state: MutableState<MaterialDraft>): MaterialDraft = state.value
private fun receiptDraftOf(state: MutableState<ReceiptDraft>): ReceiptDraft = state.value
/**
 * Sends the material form under a stable key when it has an id and resets the form.
 */
internal fun saveMaterial(save: (String, String, Map<String, String>) -> Unit, state: MutableState<MaterialDraft>) {
    val draft = materialDraftOf(state)
    // A material without an id is stored under a fresh key and sent with item_id "0".
    val key = "detailing:material:${draft.id.orEmpty().ifBlank { UUID.randomUUID().toString() }}"
    // The label passed alongside the fields names the material.
    save(key, "Материал · ${draft.name}", mapOf("action" to "save_material", "item_id" to draft.id.orEmpty().ifBlank { "0" }, "name" to draft.name, "sku" to draft.sku, "unit_id" to draft.unitId, "min_stock" to draft.minimum))
    setMaterialDraft(state, MaterialDraft())
}
/**
 * Each receipt gets a fresh random key, so two receipts for the same material stay separate
 * entries.
 */
internal fun saveReceipt(save: (String, String, Map<String, String>) -> Unit, state: MutableState<ReceiptDraft>) {
    val draft = receiptDraftOf(state)
    save("detailing:receipt:${UUID.randomUUID()}", "Приход материала", mapOf("action" to "receive_stock", "item_id" to draft.itemId, "quantity" to draft.quantity, "unit_cost" to draft.unitCost, "reference" to draft.reference, "note" to draft.note))
    setReceiptDraft(state, ReceiptDraft())
}
/**
 * Edits warehouse, reservation policy and negative-stock blocking, and sends them as one
 * save_settings field map.
 */
@Composable
internal fun DetailingSettings(data: JsonObject, busy: Boolean, run: (Map<String,String>) -> Unit) {
    // Gson's getAsJsonObject gives null when "settings" is absent, hence the safe calls below.
    val settings = data.getAsJsonObject("settings"); val warehouses = data.rows("warehouses")
    // Keyed by the settings object, so a reload with new settings resets all three controls to the
    // server values.
    val policy = remember(settings) { mutableStateOf(settings?.text("reservation_policy").orEmpty().ifBlank { "on_create" }) }
    // Blocking stays on unless the server says "false" explicitly.
    val blockNegative = remember(settings) { mutableStateOf(settings?.text("block_negative_stock") != "false") }
    val selectedWarehouse = remember(settings) { mutableStateOf(settings?.text("warehouse_id").orEmpty()) }
    Heading("Настройки материалов")
    val selected = warehouses.firstOrNull { it.text("id") == selectedWarehouse.value }
    Picker("Склад", selected?.text("name") ?: "Выберите", warehouses.map { it.text("id") to it.text("name") }) { selectedWarehouse.value = it }
    // Unchecking stores "none"; only "on_create" counts as checked.
    SettingsCheck("Резервировать материалы при создании заказа", policy.value == "on_create") { policy.value = if (it) "on_create" else "none" }
    SettingsCheck("Запрещать запуск при нехватке материалов", blockNegative.value) { blockNegative.value = it }
    Note("Фактическое списание выполняется при переводе заказа в статус «В работе». Перед статусом «Готово» мастер может уточнить расход, и система скорректирует склад.")
    // block_negative_stock is sent as "1" when checked and left out when unchecked. The button
    // needs a chosen warehouse.
    Button(onClick = { run(buildMap { put("action", "save_settings"); put("reservation_policy", policy.value); put("warehouse_id", selectedWarehouse.value); if (blockNegative.value) put("block_negative_stock", "1") }) }, enabled = !busy && selectedWarehouse.value.isNotBlank()) { Text("Сохранить настройки") }
}
/**
 * One-line setters over MutableState; saveMaterial and saveReceipt reset their forms through the
 * material and receipt ones.
 */
private fun setNativeCache(state: MutableState<NativeCache>, value: NativeCache) { state.value = value }
private fun setQueryText(state: MutableState<String>, value: String) { state.value = value }
private fun setDetailingObject(state: MutableState<JsonObject>, value: JsonObject) { state.value = value }
internal fun setDetailingDraft(state: MutableState<DetailingDraft>, value: DetailingDraft) { state.value = value }
fun setFilterText(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedId(state: MutableState<String>, value: String) { state.value = value }
private fun setJournalSnapshot(state: MutableState<NativeJournalSnapshot>, value: NativeJournalSnapshot) { state.value = value }
private fun setOrderFilter(state: MutableState<String>, value: String) { state.value = value }
private fun setOrderNote(state: MutableState<String>, value: String) { state.value = value }
private fun setServiceCardDraft(state: MutableState<ServiceCardDraft>, value: ServiceCardDraft) { state.value = value }
private fun setMaterialDraft(state: MutableState<MaterialDraft>, value: MaterialDraft) { state.value = value }
private fun setReceiptDraft(state: MutableState<ReceiptDraft>, value: ReceiptDraft) { state.value = value }

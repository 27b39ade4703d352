/*
 * Holds the analytics screen's query and outcome in saveable Compose state and defines a suspend
 * loader over it. The loader builds a cache key from the period and date range and shows any
 * cached reply at once. It then asks the server and either caches the fresh reply or shows the
 * reply's error text. Failures keep the cached result unless access is refused.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import retrofit2.HttpException
import android.content.Context
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeOutboxSync
import kz.torrovel.crm.data.SessionStore
import kz.torrovel.crm.data.WebOutbox
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.Alignment

// Analytics screen state and the suspend loader that reads the cached analytics,
// calls the server and stores the outcome.
/** Keeps a screen's JSON across recreation as its text; an absent result stays absent. */
internal val NativeJsonStateSaver = Saver<JsonObject?, String>(
    save = { it?.toString() },
    restore = { JsonParser.parseString(it).asJsonObject },
)

@Composable
internal fun NativeAnalytics(
    api: MobileApi,
    token: String,
    userId: Long,
    cache: NativeCache
) {
    val loading = rememberSaveable { mutableStateOf(false) }
    val period = rememberSaveable { mutableStateOf("day") }
    // The default range runs from 30 days before today through today, both as ISO date strings.
    val from = rememberSaveable { mutableStateOf(LocalDate.now().minusDays(30).format(DateTimeFormatter.ISO_DATE)) }
    val to = rememberSaveable { mutableStateOf(LocalDate.now().format(DateTimeFormatter.ISO_DATE)) }
    val result = rememberSaveable(stateSaver = NativeJsonStateSaver) { mutableStateOf<JsonObject?>(null) }
    val error = rememberSaveable { mutableStateOf("") }

    fun setLoading(value: Boolean) { loading.value = value }
    fun setResult(value: JsonObject?) { result.value = value }
    fun setError(value: String) { error.value = value }

    // Shows the cached analytics first, then refreshes from the server and caches a successful reply.
    suspend fun load() {
        setLoading(true)
        // All three query values go into the key, so each period and range combination is cached
        // separately.
        val key = "analytics:${period.value}:${from.value}:${to.value}"
        val stored = withContext(Dispatchers.IO) { cache.get(key, JsonObject::class.java) }
        setResult(stored)
        setError("")
        try {
            val response = api.nativeScreen(
                token,
                userId,
                "analytics",
                mapOf("period" to period.value, "from" to from.value, "to" to to.value)
            )
            // Only an "ok" text of exactly "true" counts as success; any other reply also drops
            // the cached result just shown.
            if (response.text("ok") == "true") {
                setResult(response)
                withContext(Dispatchers.IO) { cache.put(key, response) }
            } else {
                setResult(null)
                setError(response.text("error"))
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing a no-connection
            // message.
            throw error
        } catch (error: Exception) {
            setError(
                if (error is HttpException && error.code() in listOf(401, 403)) {
                    setResult(null)
                    "Нет доступа к аналитике."
                } else if (result.value == null) {
                    "Для первой загрузки нужна связь."
                } else {
                    "Нет связи. Показана сохранённая аналитика."
                }
            )
        } finally {
            // Loading is reset on every path, including cancellation.
            setLoading(false)
        }
    }
}

/*
 * Records a payment action for a queued analytics entry by writing it to the local operation cache
 * first and only then trying to send it. Data flows from SessionStore (the owner key), into
 * NativeCache as a keyed operation, through NativeOutboxSync, and back through cache.state. The
 * saving and status values are Compose states the caller observes. Disk and network work runs on
 * Dispatchers.IO.
 */
// Queues a payment operation in the local cache, pushes the outbox and reports the outcome.
internal suspend fun savePayment(
    saving: MutableState<Boolean>,
    context: Context,
    cache: NativeCache,
    branch: Long,
    pending: MutableState<Pair<String, String>?>,
    api: MobileApi,
    key: String,
    amount: MutableState<String>,
    currency: MutableState<String>,
    date: MutableState<String>,
    details: MutableState<JsonObject?>,
    status: MutableState<String>,
    id: String,
    action: String,
    method: String
) {
    saving.value = true
    try {
        // With no restored session, error throws, and the generic catch below turns its message
        // into the status.
        val session = withContext(Dispatchers.IO) { SessionStore(context).restoreSession() }
            ?: error("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0432\u0445\u043e\u0434")
        // A null organization or user id is printed as "null" in this owner key.
        val owner = "${session.organization?.id}:${session.user?.id}"
        // The returned op is the handle that is later used to read this operation's state and
        // error.
        val op = withContext(Dispatchers.IO) {
            cache.saveApiOperation(
                owner,
                branch,
                "analytics",
                "\u041e\u043f\u043b\u0430\u0442\u0430 \u00b7 \u2116" + id,
                "analytics:" + id,
                mapOf("action" to action, "queue_id" to id, "payment_method" to method)
            )
        }
        // Cleared before the flush, so the pending prompt closes even if sending fails.
        pending.value = null
        // Flushing right after queuing lets the state read below already be accepted or rejected
        // while online.
        withContext(Dispatchers.IO) { NativeOutboxSync.flush(context) }
        val state = withContext(Dispatchers.IO) { cache.state(owner, branch, op) }
        // Accepted operations reload the card; rejected ones show the outbox error; anything else stays queued.
        when (state) {
            "accepted" -> {
                load(api, key, branch, saving, amount, currency, date, cache, details, status)
                // Set after load returns, so this text replaces any status load may have written.
                status.value = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e"
            }
            "rejected" -> {
                status.value = withContext(Dispatchers.IO) {
                    WebOutbox(context).use { it.error(owner, branch, op) }
                }
            }
            else -> status.value = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435. \u041e\u0442\u043f\u0440\u0430\u0432\u0438\u043c \u043f\u0440\u0438 \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u0438 \u0441\u0432\u044f\u0437\u0438."
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a save failure by the catch below.
        throw e
    } catch (e: Exception) {
        status.value = e.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c"
    } finally {
        // Runs on every path, including cancellation, so the saving flag is always reset.
        saving.value = false
    }
}

/*
 * Draws a day-by-bay booking board for one branch, shown as a 960 dp timeline running from 8:00 to
 * 24:00 at one dp per minute. A keyed coroutine first loads the last cached board for the chosen
 * date so something appears at once. It then fetches the board from the server and replaces it.
 * Successful responses are written back to the cache, and failures either keep the cached board or
 * clear it depending on the error. The date state is shared between the loader and the day
 * buttons, so changing the day restarts the load.
 */
/**
 * Only the latest request's outcome reaches the state, because changing the branch or the date
 * cancels the running load and starts a new one.
 */
@Composable
internal fun NativeBayBoard(
    api: MobileApi,
    bearer: String,
    branch: Long,
    cache: NativeCache,
    onSlotClick: () -> Unit,
    onBack: () -> Unit,
) {
    // Starts at today on first composition and is changed only by the three day buttons below.
    val date = remember { mutableStateOf(LocalDate.now()) }
    // Null means no board to draw; a cached board and a fresh board are stored here the same way.
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    val selectedDate = date.value
    // Keyed on branch and the date read during composition, so any day change cancels the previous
    // fetch and runs this block again.
    LaunchedEffect(branch, selectedDate) {
        // The cached board is read off the main thread and shown before the network call. If there
        // is no cached board, this sets data to null and the grid disappears until the fetch ends.
        data.value = withContext(Dispatchers.IO) {
            NativeBayBoardLoad(cache, date).load()
        }

        // Clears any message left over from the previous date before the new request starts.
        error.value = ""

        try {
            val json = api.nativeScreen(
                bearer,
                branch,
                "bay-board",
                mapOf("date" to date.value.toString())
            )

            // The "ok" field is compared as text, so only the exact value "true" counts as
            // success.
            if (json.text("ok") == "true") {
                data.value = json

                // The cache is written only on success, keyed by date, so the next visit to that
                // day can show it offline.
                withContext(Dispatchers.IO) {
                    NativeBayBoardStore(cache, json, date).store()
                }
            } else {
                // A server-side rejection drops any cached board and shows the server's own error
                // text.
                data.value = null
                error.value = json.text("error")
            }

        } catch (e: CancellationException) {
            // Rethrown so that cancellation caused by a date change does not fall into the generic
            // handler and overwrite the error state.
            throw e

        } catch (e: Exception) {
            // On 401 or 403 the cached board is hidden as well.
            if (e is HttpException && e.code() in listOf(401, 403)) {
                data.value = null
                error.value = "Нет доступа к шахматке."
            } else {
                // Any other failure keeps whatever board the cache supplied. The message only says
                // whether one existed.
                error.value =
                    if (data.value == null)
                        "Для первой загрузки шахматки нужна связь."
                    else
                        "Показана сохранённая шахматка."
            }
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        TextButton(
            onClick = onBack
        ) { Text("‹ Аналитика") }

        Heading("Шахматка боксов")

        Row {

            // Setting the date moves the LaunchedEffect key, which starts a reload for the
            // previous day.
            TextButton(
                onClick = {
                    date.value = date.value.minusDays(1)
                }
            ) { Text("‹ Пред. день") }

            // Shows the selected date and jumps back to today when tapped.
            TextButton(
                onClick = {
                    date.value = LocalDate.now()
                }
            ) { Text(date.value.toString()) }

            TextButton(
                onClick = {
                    date.value = date.value.plusDays(1)
                }
            ) { Text("След. день ›") }
        }

        // An error and a board can show together, for example when a cached board is displayed
        // after a network failure.
        if (error.value.isNotEmpty()) Note(error.value)

        val shown = data.value

        if (shown != null) {

            Note(
                "Сейчас в боксе · Запись · Завершено/прошло"
            )

            // Each row is 100 dp of label plus 960 dp of track, which needs horizontal scrolling
            // on narrow screens.
            Column(
                Modifier.horizontalScroll(
                    rememberScrollState()
                )
            ) {

                // The header has 16 hour labels (8 through 23) of 60 dp each, so its labels line
                // up with the 16 grid cells below.
                Row {

                    Text(
                        "Бокс",
                        Modifier.width(100.dp)
                    )

                    (8..23).forEach {

                        Text(
                            "$it:00",
                            Modifier.width(60.dp)
                        )
                    }
                }

                // The active list is searched again for each bay. Only the first entry whose
                // bay_id matches is used.
                shown.rows("bays").forEach { bay ->

                    val active = shown.rows("active")
                        .firstOrNull {
                            // The ids are compared as text, so they must be written the same way
                            // in both lists.
                            it.text("bay_id") == bay.text("id")
                        }

                    Row(
                        Modifier.padding(vertical = 5.dp)
                    ) {

                        Column(
                            Modifier.width(100.dp)
                        ) {

                            Text(
                                bay.text("name"),
                                fontWeight = FontWeight.Bold
                            )

                            Text(
                                if (active == null)
                                    "свободен"
                                else
                                    "занят сейчас",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }

                        // The track is 960 dp wide, 16 hours × 60 minutes, so a booking's minute
                        // offset maps directly to dp.
                        Box(
                            Modifier
                                .width(960.dp)
                                .height(76.dp)
                                .background(
                                    MaterialTheme.colorScheme.surface
                                )
                        ) {

                            Row {

                                // Background grid with one bordered 60 dp cell per hour.
                                repeat(16) {

                                    Box(
                                        Modifier
                                            .width(60.dp)
                                            .fillMaxHeight()
                                            .border(
                                                .5f.dp,
                                                Color(0xFF294356)
                                            )
                                    )
                                }
                            }

                            // The current-occupancy block fills the whole track whatever the time
                            // of day. Bookings drawn later in this Box sit on top of it.
                            if (active != null) {

                                Column(
                                    Modifier
                                        .fillMaxSize()
                                        .clickable(
                                            onClick = onSlotClick
                                        )
                                        .background(
                                            Color(0xFF146A63)
                                        )
                                        .padding(7.dp)
                                ) {

                                    Text(
                                        "Сейчас · " +
                                                active.text("plate_number")
                                    )

                                    Text(
                                        active.text("make_text") +
                                                " " +
                                                active.text("model_text")
                                    )
                                }
                            }

                            // Only bookings reserved for this bay are drawn. They are placed by
                            // absolute offset, so overlapping bookings cover each other.
                            shown.rows("bookings")
                                .filter {
                                    it.text("reserved_bay_id") ==
                                            bay.text("id")
                                }
                                .forEach { slot ->

                                    val time =
                                        slot.text("scheduled_at")
                                            .substringAfter(' ')
                                            .take(5)

                                    // Minutes since 8:00; the timeline is 16 hours, one dp per minute.
                                    val start =
                                        (
                                                time.take(2)
                                                    .toIntOrNull()
                                                    ?: 8
                                                ) * 60 +
                                                (
                                                        time.takeLast(2)
                                                            .toIntOrNull()
                                                            ?: 0
                                                        ) - 480

                                    // A start before 8:00 is pinned to the left edge. For example,
                                    // a time of "07:00" gives start −60 and offset 0. An
                                    // unreadable hour counts as 8 and an unreadable minute as 0,
                                    // which also lands at offset 0.
                                    val offset =
                                        start.coerceIn(0, 960)

                                    // The width comes from estimated_minutes, default 20, and is
                                    // then limited so the block fits inside the track. It never
                                    // drops below 27, because the final coerceAtLeast overrides
                                    // the space check. For a start of "14:30", the start is
                                    // 14×60+30−480 = 390. With 45 minutes the block covers offsets
                                    // 390 to 435. At offset 950 with 60 minutes, the width becomes
                                    // max(10, 27) = 27.
                                    val width =
                                        (
                                                slot.text("estimated_minutes")
                                                    .toIntOrNull()
                                                    ?: 20
                                                )
                                            .coerceAtLeast(20)
                                            .coerceAtMost(
                                                (960 - offset).coerceAtLeast(27)
                                            )
                                            .coerceAtLeast(27)

                                    // A booking counts as finished once its start time, not its
                                    // end, is before now. Any parse failure, such as a value
                                    // without a space or with an extra fraction, makes it count as
                                    // not finished.
                                    val finished = runCatching {

                                        LocalDateTime.parse(
                                            slot.text("scheduled_at")
                                                .replace(" ", "T")
                                        ).isBefore(LocalDateTime.now())

                                    }.getOrDefault(false)

                                    // Tapping any booking calls the same onSlotClick with no
                                    // booking data, just as tapping the active block does.
                                    Column(
                                        Modifier
                                            .offset(x = offset.dp)
                                            .width(width.dp)
                                            .fillMaxHeight()
                                            .clickable(
                                                onClick = onSlotClick
                                            )
                                            .background(
                                                if (finished)
                                                    Color(0xFF4D5865)
                                                else
                                                    Color(0xFF3B4F89)
                                            )
                                            .padding(4.dp)
                                    ) {

                                        // Shows the HH:mm taken from scheduled_at, not the clamped
                                        // position, so a booking before 8:00 shows its real time
                                        // at the left edge.
                                        Text(
                                            "$time · " +
                                                    slot.text("plate_number"),
                                            maxLines = 2,
                                            style =
                                                MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders one analytics report, held in a Gson JsonObject, as a stack of Compose panels: unpaid
 * and cancelled metrics, per-method payment totals, ranked services and staff, an optional branch
 * comparison and a day-by-hour load grid. Every numeric field is read as text and parsed locally,
 * so a missing or non-numeric value counts as zero instead of throwing. Bars and grid cells are
 * scaled against the largest value in their own list, floored at 1, so an empty or all-zero list
 * never divides by zero.
 */
// Analytics detail panels: payments, popular services, staff, branches and the
// heat map of load by day and hour.
@Composable
fun AnalyticsDetails(r: JsonObject) {
    val s = r.getAsJsonObject("stats")
    val cancelled = r.getAsJsonObject("cancelled")
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Metric("Не оплачено", "${s.text("unpaid_count")} · ${analyticsMoney(s.text("unpaid_amount"))}", Modifier.weight(1f))
        Metric("Отмены / потерянная выручка", "${cancelled.text("count")} / ${analyticsMoney(cancelled.text("amount"))}", Modifier.weight(1f))
    }
    Panel {
        // Each key k reads the stats field k_amount, so "kaspi" reads kaspi_amount; a new payment
        // method needs both a pair here and that field in the response.
        listOf("kaspi" to "Kaspi оплата", "card" to "Банковская карта", "cash" to "Наличные").forEach { (k, l) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                Text(l, Modifier.weight(1f))
                Text(analyticsMoney(s.text("${k}_amount")))
            }
        }
        Text("По дате фактической оплаты", style = MaterialTheme.typography.bodySmall)
    }
    Panel {
        Heading("Популярные услуги")
        val services = r.rows("top_services")
        // The largest uses_count, floored at 1 and defaulting to 1 for an empty list, keeps each
        // progress value within 0..1; with counts 12 and 3 the bars fill 1.0 and 0.25.
        val max = services.maxOfOrNull { it.text("uses_count").toFloatOrNull() ?: 0f }?.coerceAtLeast(1f) ?: 1f
        services.forEachIndexed { i, it ->
            Row(verticalAlignment = Alignment.Top) {
                // The rank is the list position plus one, so the ordering comes from the response
                // and is not sorted here.
                Text("${i + 1}. ${it.text("service_name")}", Modifier.weight(1f)); Text(it.text("uses_count"))
            }
            LinearProgressIndicator(
                progress = { (it.text("uses_count").toFloatOrNull() ?: 0f) / max },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            )
        }
        if (services.isEmpty()) Note("Данных по услугам пока нет")
    }
    Panel {
        Heading("Команда")
        // Staff rows keep the response order as well, and the empty check below reads
        // top_employees a second time.
        r.rows("top_employees").forEachIndexed { i, e ->
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                Text("${i + 1}. ${e.text("full_name")}", Modifier.weight(1f))
                Text("${e.text("jobs")} авто")
            }
        }
        if (r.rows("top_employees").isEmpty()) Note("Назначения сотрудников за период не найдены")
    }
    // The branch panel is skipped entirely when the list is empty, which also lets maxOf below run
    // without the OrNull guard used for services, since maxOf throws on an empty list.
    if (r.rows("branches").isNotEmpty()) {
        Panel {
            Heading("Сравнение филиалов")
            val branches = r.rows("branches")
            val max = branches.maxOf { it.text("revenue").toFloatOrNull() ?: 0f }.coerceAtLeast(1f)
            branches.forEach { b ->
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(b.text("name"))
                        Text("${b.text("cars")} авто", style = MaterialTheme.typography.bodySmall)
                    }
                    Text(analyticsMoney(b.text("revenue")))
                }
                LinearProgressIndicator(
                    progress = { (b.text("revenue").toFloatOrNull() ?: 0f) / max },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                )
            }
        }
    }
    Panel {
        Heading("Тепловая карта загрузки")
        Text("Когда автомобили чаще всего заезжают · 08:00–23:00", style = MaterialTheme.typography.bodySmall)
        val counts = r.getAsJsonObject("heat")
        // The range 8..23 is inclusive and gives 16 hour columns; heat is keyed by the day index
        // 0..6 as a string, and each day object is keyed by the hour as a string.
        val hours = (8..23).toList()
        val days = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
        // Count for a day index and hour; missing or non-numeric cells count as 0.
        fun value(day: Int, hour: Int): Int =
            counts?.get(day.toString())?.takeIf { it.isJsonObject }?.asJsonObject?.text(hour.toString())?.toIntOrNull() ?: 0
        // All 7×16 cells are scanned before drawing so that every cell shares one scale, floored
        // at 1.
        val max = (0..6).flatMap { day -> hours.map { hour -> value(day, hour) } }.maxOrNull()?.coerceAtLeast(1) ?: 1
        // The grid is 17 columns of 34 dp, 578 dp in all, so it scrolls sideways when the screen
        // is narrower.
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.Top) {
                // This 34 dp gap matches the day-label width, and each 30 dp cell plus 2 dp
                // padding on each side is also 34 dp, so the hour headers line up over their
                // cells.
                Spacer(Modifier.width(34.dp))
                hours.forEach { Text(it.toString(), Modifier.width(34.dp), style = MaterialTheme.typography.labelSmall) }
            }
            days.forEachIndexed { day, label ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.width(34.dp))
                    hours.forEach { hour ->
                        val count = value(day, hour)
                        // Empty cells get a fixed dark colour; other cells get alpha 0.2 +
                        // 0.8·count/max, so with max 10 a count of 5 gives 0.6 and the busiest
                        // cell gives 1.0.
                        val color = if (count == 0) Color(0xFF182A3B) else Color(0xFF16B9B0).copy(alpha = (0.2f + count * 0.8f / max).coerceIn(0f, 1f))
                        Box(Modifier.padding(2.dp).size(30.dp).background(color), contentAlignment = Alignment.Center) {
                            if (count > 0) Text(count.toString(), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

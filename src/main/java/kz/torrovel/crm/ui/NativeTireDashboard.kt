/*
 * Renders the tire-service overview screen. It shows a point and period filter, money and job
 * metrics, and then either a payments breakdown or the live list of points and pending online
 * bookings. The filter lives in saveable state, and every filter value feeds the cache key, so
 * changing the filter rebuilds all loading state. A saved copy that matches the filter is shown
 * first and marked stale, then a fresh load runs, and while the screen is started it loads again
 * and polls. loadTireDashboard performs one fetch under a per-cache mutex, writes successes to the
 * cache, and turns failures into either a stale flag or an access error.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.mutableLongStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.TireDashboard
import retrofit2.HttpException

@Composable
fun NativeTireDashboard(
    api: MobileApi,
    bearer: String,
    branch: ApiBranch?,
    owner: String,
    role: String,
    onJobs: () -> Unit,
    onPlanner: (Long, String, Boolean) -> Unit,
    onAccruals: () -> Unit,
    onMoney: () -> Unit,
    showFinance: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val branchId = branch?.id ?: 0L
    // Owners start on point 0, meaning all points, while other roles start on their own branch.
    // With branch 7, an owner gets 0 and a manager gets 7. Because the state is keyed on owner and
    // branchId, switching account or branch resets the choice.
    val point = rememberSaveable(owner, branchId) { mutableLongStateOf(if (role == "owner") 0L else branchId) }
    val period = rememberSaveable(owner, branchId) { mutableStateOf("today") }
    // The range is recomputed from the period on every recomposition. Its first and second values
    // become the from and to of each request, and range.second is also the date handed to the
    // planner.
    val range = TireDashboard.period(period.value)
    // Every filter value is part of the key, so each combination gets its own saved copy. A new
    // point or period creates a new cache, which makes every remember(cache) below start over with
    // empty data, no error and a fresh mutex.
    val cache = remember(owner, branchId, point.longValue, range.first, range.second) {
        NativeCache(context, TireDashboard.scope(owner, branchId, point.longValue, range.first, range.second))
    }
    val data = remember(cache) { mutableStateOf<JsonObject?>(null) }
    val loading = remember(cache) { mutableStateOf(false) }
    val stale = remember(cache) { mutableStateOf(false) }
    val error = remember(cache) { mutableStateOf("") }
    // One mutex per cache serialises the initial load, lifecycle loads, polling, refresh taps and
    // the actions in pending panels, so responses for the same filter never interleave.
    val loadMutex = remember(cache) { Mutex() }
    suspend fun load() = nativeTireDashboardLoadOnce(loadMutex, api, bearer, branchId, range.first, range.second, loading, point, data, stale, error, cache)
    // Show the saved copy for the same filter first, then refresh from the server.
    LaunchedEffect(cache) { val saved = withContext(Dispatchers.IO) { nativeTireDashboardCachedData(cache) }; data.value = saved?.takeIf { TireDashboard.matches(it, point.longValue, range.first, range.second) }; stale.value = data.value != null; load() }
    // repeatOnLifecycle runs the block each time the screen reaches STARTED and cancels it when
    // the screen stops. Returning to the screen therefore loads at once and resumes polling. On
    // first start this load waits on the mutex behind the one in the effect above.
    LaunchedEffect(cache, lifecycleOwner) { lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { load(); nativeTireDashboardPoll(loading, loadMutex, api, bearer, branchId, range.first, range.second, point, data, stale, error, cache) } }
    val json = data.value; val title = if (showFinance) "Деньги и результаты" else if (role == "owner") "Обзор владельца" else "Обзор точки"
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The button is disabled while loading is true, so repeated taps cannot pile further loads
        // onto the mutex.
        Row(verticalAlignment = Alignment.CenterVertically) { Text(title, fontSize = 25.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); IconButton(NativeTireDashboardRefresh(scope, loadMutex, api, bearer, branchId, range.first, range.second, loading, point, data, stale, error, cache), enabled = !loading.value) { Icon(Icons.Filled.Refresh, null) } }
        TireDashboardFilters(json, point.longValue, period.value, { point.longValue = it }, { period.value = it })
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth()); if (error.value.isNotBlank()) Note(error.value)
        // The label shows the server's updated_at from the copy currently displayed.
        if (stale.value && json != null) Text("Сохранённая копия · ${text(json, "updated_at")}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        TireDashboardMetrics(json, onMoney, onJobs, onAccruals)
        if (showFinance) {
            Heading("Поступления по способам")
            // Any method code missing from this map is shown as the raw code.
            val labels = mapOf("cash" to "Наличные", "card" to "POS-терминал", "kaspi" to "Kaspi", "bank" to "Перевод")
            json?.let { rows(it, "payments") }?.forEach { item -> Panel { Row { Text(labels[text(item, "method")] ?: text(item, "method"), Modifier.weight(1f)); Text(TireDashboard.money(text(item, "amount")), fontWeight = FontWeight.Bold) } } }
            // The empty note needs loaded data. While json is null, neither rows nor the note
            // appear.
            if (json != null && rows(json, "payments").isEmpty()) Note("За выбранный период поступлений нет.")
            MenuButton("Начисления мастерам", "По сотрудникам, услугам и точкам", onAccruals)
            MenuButton("Выполненные работы", "Заказы, услуги и статус оплаты", onJobs)
        } else {
        // The banner appears only when pending_count parses to an integer above zero. A missing or
        // non-numeric value hides it.
        json?.let { text(it, "pending_count").toIntOrNull() }?.takeIf { it > 0 }?.let { count -> Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.secondaryContainer) { Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Inbox, null, tint = MaterialTheme.colorScheme.onSecondaryContainer); Text("Заявки ждут подтверждения: $count", Modifier.padding(start = 10.dp), color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.SemiBold) } } }
        // The third argument true asks the planner to create a booking. The list and the bottom
        // button pass false.
        FilledTonalButton({ onPlanner(point.longValue, range.second, true) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Icon(Icons.Filled.Add, null); Text("Создать запись") }
        Text("Точки сейчас", fontWeight = FontWeight.Bold)
        // Tapping a point opens the planner for that point's own id, whatever the filter is, dated
        // at the end of the chosen period.
        json?.let { rows(it, "points") }?.forEach { item -> Surface(onClick = { onPlanner(text(item, "id").toLong(), range.second, false) }, shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) { Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(text(item, "name"), fontWeight = FontWeight.SemiBold); Row { Text("В работе ${text(item, "in_progress")} · ожидают ${text(item, "new")}", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall); Text(TireDashboard.money(text(item, "received_amount")), fontWeight = FontWeight.SemiBold) }; if (text(item, "address").isNotBlank()) Text(text(item, "address"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } } }
        // The heading is added only when the pending list has at least one row.
        json?.let { rows(it, "pending") }?.takeIf { it.isNotEmpty() }?.let { Heading("Ближайшие онлайн-заявки") }
        // Only the first three pending bookings are shown. The branch name is found by comparing
        // ids as text after running branch_id through toLong, so a pending "07" matches branch
        // "7"; if nothing matches, the name is empty. The date is the first ten characters of
        // starts_at. Each panel gets the full load state so its actions can reload the screen.
        json?.let { rows(it, "pending") }.orEmpty().take(3).forEach { item -> val name = json?.let { rows(it, "branches") }?.firstOrNull { branches -> text(branches, "id") == text(item, "branch_id").toLong().toString() }?.let { branches -> text(branches, "name") }.orEmpty(); val date = text(item, "starts_at").take(10); Panel { NativeTireDashboardPanel(item, name, scope, loading, cache, text(item, "branch_id").toLong(), text(item, "id"), api, bearer, loadMutex, branchId, point, range.first, range.second, data, stale, error, onPlanner, date)(this) } }
        // When all points are selected (point 0), the planner opens on the user's own branchId
        // instead.
        OutlinedButton({ onPlanner(if (point.longValue != 0L) point.longValue else branchId, range.second, false) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Точки сейчас") }
        }
    }
}

/**
 * Builds the two pickers from the loaded branch list. An empty or missing list leaves only the
 * all-points option.
 */
@Composable
fun TireDashboardFilters(data: JsonObject?, point: Long, period: String, onPoint: (Long) -> Unit, onPeriod: (String) -> Unit) {
    val branchRows = data?.let { rows(it, "branches") }.orEmpty()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Point 0 shows all points. A chosen id that is not in the branch list, such as before the
        // first load, shows the current-point label.
        val pointLabel = if (point != 0L) branchRows.firstOrNull { text(it, "id") == point.toString() }?.let { text(it, "name") } ?: "Текущая точка" else "Все точки"
        // Options carry ids as text, with "0" for all points, and the picked id is turned back
        // into a Long before it reaches the caller.
        Box(Modifier.weight(1f)) { Picker("Точка", pointLabel, listOf("0" to "Все точки") + branchRows.map { text(it, "id") to text(it, "name") }) { onPoint(it.toLong()) } }
        // Any value other than week or month gets the today label, matching the default period.
        val periodLabel = when (period) { "week" -> "Эта неделя"; "month" -> "Этот месяц"; else -> "Сегодня" }
        Box(Modifier.weight(1f)) { Picker("Период", periodLabel, listOf("today" to "Сегодня", "week" to "Эта неделя", "month" to "Этот месяц"), onPeriod) }
    }
}

@Composable
fun TireDashboardMetrics(data: JsonObject?, onMoney: () -> Unit, onJobs: () -> Unit, onAccruals: () -> Unit) {
    // Finance counts as on only when the field is exactly the text "true".
    val totals = data?.let { objectOrNull(it, "totals") }; val financial = data?.let { text(it, "financial") } == "true"
    // Money cards appear for financial data and also while data is null, so placeholders are
    // visible before the first load and hidden for non-financial responses.
    if (financial || data == null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { TireDashboardMetric("Выполнено работ", TireDashboard.money(totals?.let { text(it, "completed_amount") }), "Завершённые заказы", Modifier.weight(1f), true, onJobs); TireDashboardMetric("Получено денег", TireDashboard.money(totals?.let { text(it, "received_amount") }), "Фактические поступления", Modifier.weight(1f), false, onMoney) }
    // The jobs count shows a dash when totals are missing. The accruals card follows the same rule
    // as the money row above.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { TireDashboardMetric("Обслужено авто", totals?.let { text(it, "completed_jobs") } ?: "—", "За выбранный период", Modifier.weight(1f), false, onJobs); if (financial || data == null) TireDashboardMetric("Начислено мастерам", TireDashboard.money(totals?.let { text(it, "salary_amount") }), "Сохранённые начисления", Modifier.weight(1f), false, onAccruals) }
}

@Composable
fun TireDashboardMetric(label: String, value: String, detail: String, modifier: Modifier = Modifier, accent: Boolean = false, onClick: () -> Unit) {
    // The test tag is built from the label so each card can be located. The accent flag swaps the
    // card to primary colours, and the minimum height keeps cards in one row the same size.
    Surface(onClick, modifier.heightIn(min = 126.dp).testTag("dashboard:$label"), shape = RoundedCornerShape(16.dp), color = if (accent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface, contentColor = if (accent) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(label, fontSize = 12.sp); Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold); Text(detail, fontSize = 11.sp) } }
}

// Fetches the dashboard; a failed refresh keeps the cached copy and marks it stale.
suspend fun loadTireDashboard(
    loadMutex: Mutex, api: MobileApi, bearer: String, branchId: Long, from: String, to: String, loading: MutableState<Boolean>,
    point: MutableLongState, data: MutableState<JsonObject?>, stale: MutableState<Boolean>, error: MutableState<String>, cache: NativeCache,
) {
    // Packs from and to into a pair.
    val range = from to to
    loadMutex.withLock {
        // loading turns true only once the lock is taken and is reset in finally, even on
        // cancellation. Cancellation is rethrown, so a stopped screen shows no error.
        loading.value = true; try {
            // The point is read inside the lock, so the query uses the filter current at request
            // time. branchId goes separately as the screen's own branch.
            val json = api.nativeScreen(bearer, branchId, "tire-dashboard", mapOf("branch" to point.longValue.toString(), "from" to range.first, "to" to range.second))
            // A response that does not match the filter becomes an IllegalStateException carrying
            // the server's error text or a default message. The catch below then treats it like a
            // network failure and marks the data stale.
            check(TireDashboard.matches(json, point.longValue, range.first, range.second)) { text(json, "error").ifBlank { "Не удалось обновить обзор." } }
            data.value = json; stale.value = false; error.value = ""
            // The cache is written only after the screen state is updated, and the write runs on
            // the IO dispatcher.
            withContext(Dispatchers.IO) { cache.put("data", json) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // A 401 or 403 clears the screen and replaces the saved copy with an empty object.
            // Every other failure keeps the current data, marks it stale, and gives a 404 its own
            // message.
            if (e is HttpException && e.code() in setOf(401, 403)) { data.value = null; withContext(Dispatchers.IO) { cache.put("data", JsonObject()) }; error.value = "Нет доступа. Выполните вход заново." }
            else { stale.value = true; error.value = if (e is HttpException && e.code() == 404) "На сервере требуется обновление обзора. Откройте планер или работы." else "Не удалось обновить обзор. Проверьте связь." }
        } finally { loading.value = false }
    }
}

/**
 * Only reads the current flag and changes nothing.
 */
fun isTireDashboardBusy(busy: MutableState<Boolean>) = busy.value

/**
 * Launches one load in the given scope and returns at once without waiting. The point argument
 * fills the branch id position, and the filter state supplies the queried point.
 */
fun refreshTireDashboard(
    scope: CoroutineScope, gate: Mutex, api: MobileApi, bearer: String, point: Long, from: String, to: String, busy: MutableState<Boolean>,
    filter: MutableLongState, data: MutableState<JsonObject?>, stale: MutableState<Boolean>, error: MutableState<String>, cache: NativeCache,
) { scope.launch { nativeTireDashboardLoadOnce(gate, api, bearer, point, from, to, busy, filter, data, stale, error, cache) } }

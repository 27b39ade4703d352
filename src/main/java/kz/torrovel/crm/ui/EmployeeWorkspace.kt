package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kz.torrovel.crm.data.ConnectionStatus
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.ServerConnectionMonitor
import retrofit2.HttpException

/**
 * The performer's own view of the branch (EmployeeWorkspaceRoute.isPerformer): today's earnings and
 * job count, the jobs done today and those still in work, a reload, and the saved copy while offline.
 */
@Composable
internal fun LazyItemScope.EmployeeWorkspace(loadMutex: Mutex, api: MobileApi, bearer: String?, branchId: MutableLongState, cache: NativeCache, message: MutableState<String>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val data = remember(branchId.longValue) { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }
    val connection = remember { mutableStateOf(ConnectionStatus.CHECKING) }
    LaunchedEffect(branchId.longValue) {
        loadEmployeeWorkspace(loadMutex, api, bearer, branchId, data, cache, busy, offline, message)
        ServerConnectionMonitor(context).connectionStatuses()
            .collect(WorkspaceConnectionCollector(connection, offline, loadMutex, api, bearer, branchId, data, cache, busy, message))
    }
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Heading("Мои работы")
        if (offline.value) Note("Нет связи с CRM. Показаны данные, сохранённые на телефоне.")
        EmployeeTodayMetrics(data.value?.let { obj(it, "earnings") })
        val today = data.value?.let { rows(it, "today") }.orEmpty()
        val work = data.value?.let { rows(it, "work") }.orEmpty()
        Text("Сделано сегодня", fontWeight = FontWeight.Bold)
        if (today.isEmpty()) Note("Сегодня работ ещё нет.")
        today.indices.forEach { EmployeeTodayItemContent(today, it) }
        Text("В работе", fontWeight = FontWeight.Bold)
        if (work.isEmpty()) Note("Нет работ в очереди.")
        work.indices.forEach { EmployeeWorkItemContent(work, it) }
        OutlinedButton(
            onClick = { scope.launch { reloadEmployeeWorkspace(loadMutex, api, bearer, branchId, data, cache, busy, offline, message) } },
            enabled = !busy.value,
        ) { Text(if (busy.value) "Обновление…" else "Обновить мои работы") }
    }
}

/** One job: what was done, its status and time, and the performer's share of it. */
@Composable
internal fun EmployeeTaskCard(task: JsonObject, today: Boolean) {
    Panel {
        Text(text(task, "title"), fontWeight = FontWeight.SemiBold)
        Note(listOf(text(task, "status_label"), text(task, "time")).filter(String::isNotBlank).joinToString(" · "))
        if (today) Text("Моя доля: " + employeeMoney(text(task, "amount")))
    }
}

@Composable
internal fun EmployeeMetric(label: String, value: String, modifier: Modifier) = Metric(label, value, modifier)

/** An amount as "4 750 ₸"; a blank or unreadable one shows as "0 ₸". */
internal fun employeeMoney(value: String): String = erpMoney(value.toBigDecimalOrNull() ?: BigDecimal.ZERO)

/**
 * Loads the performer's workspace one load at a time with the branch's other loads. The copy saved on
 * the phone is shown while there is no connection; a refusal shows the server's error.
 */
internal suspend fun loadEmployeeWorkspace(
    loadMutex: Mutex, api: MobileApi, bearer: String?, branchId: MutableLongState, data: MutableState<JsonObject?>, cache: NativeCache,
    busy: MutableState<Boolean>, offline: MutableState<Boolean>, message: MutableState<String>,
) {
    val key = "employee-workspace:${branchId.longValue}"
    loadMutex.withLock {
        busy.value = true
        try {
            val out = api.nativeScreen(bearer.orEmpty(), branchId.longValue, "employee-workspace")
            if (text(out, "ok") != "true") throw IllegalStateException(text(out, "error"))
            data.value = out
            offline.value = false
            cache.cachePutJson(key, out)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IOException) {
            offline.value = true
            if (data.value == null) data.value = cache.cacheGetJson(key)
        } catch (exception: Exception) {
            message.value = (exception as? HttpException)?.let { e ->
                runCatching { text(JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject, "error") }.getOrNull()
            }.orEmpty().ifBlank { exception.message.orEmpty().ifBlank { "Не удалось загрузить мои работы." } }
        } finally {
            busy.value = false
        }
    }
}

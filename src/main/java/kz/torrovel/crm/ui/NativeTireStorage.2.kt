package kz.torrovel.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeTireRules

// Home screen of the tire service for the selected branch: branch card, counters, post status and menu.
@Composable
private fun NativeTireHomeContent(
    api: MobileApi,
    bearer: String,
    branch: ApiBranch?,
    sessionScope: String,
    installTitle: String,
    onQueue: () -> Unit,
    onStorage: () -> Unit,
    onInstall: () -> Unit,
    onBooking: (Long) -> Unit,
    onReports: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val branchId = branch?.id ?: 0L
    // With no branch, or an id of zero or less, nothing is loaded and only the prompt is shown.
    if (branchId <= 0L) {
        Note("Выберите точку шиномонтажа.")
        return
    }
    // The ":home" suffix keeps this snapshot separate from other caches that use the same branch
    // storage scope.
    val cache = remember(sessionScope, branchId) {
        NativeCache(context, NativeTireRules.storageScope(sessionScope, branchId) + ":home")
    }
    // The data and fresh flag are keyed to the session and branch, so switching branch drops the
    // old snapshot. The message and busy flag are not keyed and carry over.
    val data = remember(sessionScope, branchId) { mutableStateOf<JsonObject?>(null) }
    val fresh = remember(sessionScope, branchId) { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Show the cached snapshot first, then load the current data.
    LaunchedEffect(sessionScope, branchId) {
        // The cached snapshot is shown first while fresh is still false. The post status therefore
        // reads as outdated until loadHome updates it.
        data.value = withContext(Dispatchers.IO) { readCachedHome(cache) }
        loadHome(api, bearer, branchId, busy, data, fresh, cache, message)
    }
    LaunchedEffect(sessionScope, branchId, lifecycle) {
        // The refresh block runs only while the screen is at least STARTED. It is cancelled when
        // the lifecycle drops below STARTED and launched again when it returns.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            refreshWhileStarted(busy, api, bearer, branchId, data, fresh, cache, message)
        }
    }

    val d = data.value
    val counts = d?.getAsJsonObject("counts")
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 18.dp)
    ) {
        Text(
            "ХРАНЕНИЕ ШИН",
            Modifier.padding(bottom = 13.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(Color(0xFF3A278E), Color(0xFF2868B8))), RoundedCornerShape(24.dp))
                .padding(horizontal = 20.dp, vertical = 22.dp)
        ) {
            Column {
                Text(installTitle.ifBlank { "Шиномонтаж" }, fontSize = 27.sp, fontWeight = FontWeight.Black)
                Text(branch?.name.orEmpty(), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(branch?.address.orEmpty(), Modifier.padding(top = 13.dp), fontSize = 13.sp)
                Text("Хранение, договоры и шиномонтаж", Modifier.padding(top = 18.dp), fontSize = 13.sp)
            }
        }
        if (busy.value) LinearProgressIndicator(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
        )
        if (message.value.isNotBlank()) Note(message.value)
        MenuButton("Планер записи", "Запись по телефону, онлайн-заявки и живая очередь") {
            if (branchId > 0) onBooking(branchId)
        }
        val jobs = d?.getAsJsonObject("jobs")
        val busyPosts = d?.getAsJsonObject("busy")
        Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
            // A missing or non-numeric count shows as 0.
            TireCounter("В очереди", jobs?.text("new")?.toIntOrNull() ?: 0, Modifier.weight(1f), onQueue)
            TireCounter("В работе", jobs?.text("in_progress")?.toIntOrNull() ?: 0, Modifier.weight(1f), onQueue)
        }
        // The status text has three states: no snapshot at all, a cached snapshot not yet marked
        // fresh by a load, and a confirmed state. Only the exact text "true" counts as busy; any
        // other value shows the post as free.
        Note("Пост по записи: " + if (d == null) "нет данных" else if (!fresh.value) "нет актуальных данных — обновите экран" else if (busyPosts?.text("booking") == "true") "занят" else "свободен")
        Note("Пост живой очереди: " + if (d == null) "нет данных" else if (!fresh.value) "нет актуальных данных — обновите экран" else if (busyPosts?.text("live") == "true") "занят" else "свободен")
        d?.getAsJsonObject("bookings_overview")?.let { overview ->
            Text("Новых онлайн-заявок: " + overview.text("total"), fontWeight = FontWeight.Bold)
            overview.rows("branches").forEach { row ->
                MenuButton(row.text("name"), "По записи: " + row.text("booking") + " · Живая очередь: " + row.text("live")) {
                    // A row can open the booking planner for another branch. Rows whose id is zero
                    // or less are ignored.
                    val requestedBranch = row.id()
                    if (requestedBranch > 0) onBooking(requestedBranch)
                }
            }
        }
        // Permission flags are read as text, so a missing flag hides the section.
        if (d?.text("can_reports") == "true") MenuButton("Начисления и отчёт", "Сотрудники, услуги и все доступные точки", onReports)
        // A missing key gives null, and null == false is false. The panel therefore appears only
        // when received_today is present and not JSON null.
        if (d?.get("received_today")?.isJsonNull == false) Panel { ReceivedToday(data) }
        if (d?.text("can_storage") == "true") {
            Column(Modifier.padding(vertical = 16.dp), Arrangement.spacedBy(10.dp)) {
                Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
                    TireCounter("На хранении", counts?.text("stored")?.toIntOrNull() ?: 0, Modifier.weight(1f), onStorage)
                    TireCounter("К выдаче", counts?.text("ready")?.toIntOrNull() ?: 0, Modifier.weight(1f), onStorage)
                }
                Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
                    TireCounter("Ждут подписи", counts?.text("contracts_pending")?.toIntOrNull() ?: 0, Modifier.weight(1f), onStorage)
                    TireCounter("Срок ≤ 30 дней", counts?.text("expiring")?.toIntOrNull() ?: 0, Modifier.weight(1f), onStorage)
                }
            }
        }
        if (d?.text("can_storage") == "true") {
            Button(
                onClick = onInstall,
                enabled = !busy.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
            ) { Text("Принять на хранение", fontWeight = FontWeight.Black) }
        }
        if (d?.text("can_storage") == "true") MenuButton("Комплекты на хранении", "QR, ячейка, фото, срок и электронный договор", onStorage)
        MenuButton("Шиномонтаж", "Новая заявка и исполнители", onQueue)
        if (d?.text("can_storage") == "true") {
            MenuButton(
                "Договоры",
                "Ожидают подписи: " + (counts?.text("contracts_pending") ?: "0"),
                onStorage
            )
        }
    }
}

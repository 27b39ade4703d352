/*
 * Builds an analytics screen as one scrolling list: the controls item holds the date range, day,
 * sort order and loading and error flags, and its callback stores the loaded JSON report locally.
 * Once a report is present, the report sections are added as keyed items, all reading that same
 * object. Filter values survive recreation through rememberSaveable, but the report is kept with
 * plain remember and is lost then, so the sections stay hidden until the next load.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

@Composable
fun NativeAnalytics(
    cache: NativeCache,
    api: MobileApi,
    sellerCode: String,
    periodId: Long,
    onOpenDocument: (JsonObject) -> Unit
) {
    val scope = rememberCoroutineScope()
    // These states are handed to the controls as MutableState objects, so the controls and this
    // screen share the same values.
    val error = rememberSaveable { mutableStateOf("") }
    val fromDate = rememberSaveable { mutableStateOf("") }
    val toDate = rememberSaveable { mutableStateOf("") }
    val selectedDay = rememberSaveable { mutableStateOf("") }
    val sortOrder = rememberSaveable { mutableStateOf("desc") }
    val loading = rememberSaveable { mutableStateOf(false) }
    // Both the unpaid and completed sections write their pressed value here, so the most recent
    // press overwrites the earlier one.
    val selectedTab = rememberSaveable { mutableStateOf("") }
    val state = remember { mutableStateOf<JsonObject?>(null) }
    fun currentString(state: MutableState<String>): String = state.value
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list whatever height the Column has left.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            fun statsValue(state: MutableState<JsonObject?>): JsonObject? = state.value
            item("controls") {
                // Each loaded result replaces the previous report and triggers recomposition of
                // the sections below.
                AnalyticsExcelControls(scope, cache, api, sellerCode, periodId, fromDate, toDate, selectedDay, sortOrder, loading, error) { loaded -> state.value = loaded }
            }

            // Разделы отчета показываются только после загрузки статистики.
            val stats = statsValue(state)
            if (stats != null) {
                // This is the nested "stats" member, passed on separately to the metrics section.
                val statistics = stats.getAsJsonObject("stats")
                // Fixed keys keep each section's identity stable across recompositions.
                item("metrics") { PodSales24AnalyticsMetrics(stats, statistics) }
                item("details") { PodSalesDetailAnalytics(stats) }
                item("unpaid") { PodUnpaidAnalytics(stats, onOpenDocument) { pressed -> selectedTab.value = pressed } }
                item("days") { PodSalesDayCharts(stats) }
                item("completed") { PodCompletedTestsAnalytics(stats) { pressed -> selectedTab.value = pressed } }
            }
        }
    }
}

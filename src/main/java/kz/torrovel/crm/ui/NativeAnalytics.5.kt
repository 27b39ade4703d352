/*
 * Renders one analytics report, held in a Gson JsonObject, as a stack of Compose panels: unpaid
 * and cancelled metrics, per-method payment totals, ranked services and staff, an optional branch
 * comparison and a day-by-hour load grid. Every numeric field is read as text and parsed locally,
 * so a missing or non-numeric value counts as zero instead of throwing. Bars and grid cells are
 * scaled against the largest value in their own list, floored at 1, so an empty or all-zero list
 * never divides by zero.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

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

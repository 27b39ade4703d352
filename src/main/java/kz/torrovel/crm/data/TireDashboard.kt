/*
 * Pure helpers for the tire dashboard: a period key becomes ISO from/to dates, and the same filter
 * and dates build the cache scope key and decide whether a cached JSON reply still fits the
 * current selection.
 */
package kz.torrovel.crm.data

import com.google.gson.JsonObject
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale

object TireDashboard {
    /**
     * "week" starts on this week's Monday and "month" on day 1; any other key gives a one-day
     * range of today.
     */
    fun period(key: String, today: LocalDate = LocalDate.now()): Pair<String, String> {
        val from = when (key) {
            "week" -> today.with(DayOfWeek.MONDAY)
            "month" -> today.withDayOfMonth(1)
            else -> today
        }
        return from.toString() to today.toString()
    }

    fun money(raw: String?): String {
        // Null or non-numeric input shows a dash, not zero.
        val value = raw?.toBigDecimalOrNull() ?: return "—"
        val formatter = NumberFormat.getNumberInstance(Locale("ru")).apply {
            maximumFractionDigits = 2
        }
        return "${formatter.format(value)} ₸"
    }

    fun scope(owner: String, point: Long, filter: Long, from: String, to: String): String {
        return "${NativeTireRules.storageScope(owner, point)}:dashboard:$filter:$from:$to"
    }

    fun matches(data: JsonObject?, filter: Long, from: String, to: String): Boolean {
        // A reply without ok set to true never matches, whatever its filter and dates.
        if (data == null || data.get("ok")?.asBoolean != true) return false
        return data.get("branch_filter")?.asLong == filter &&
            data.get("from")?.asString == from &&
            data.get("to")?.asString == to
    }

    fun navigation(capabilities: Set<String>, configured: Boolean): List<String> {
        // Without configuration only HOME and MENU show; otherwise the operations and reports
        // capabilities add their tabs between them.
        if (!configured) return listOf("HOME", "MENU")
        return buildList {
            add("HOME")
            if ("operations" in capabilities) {
                add("TIRE_PLANNER")
                add("TIRES")
            }
            if ("reports" in capabilities) add("TIRE_MONEY")
            add("MENU")
        }
    }
}

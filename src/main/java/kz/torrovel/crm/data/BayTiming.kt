/*
 * Works out elapsed, remaining and overdue minutes for a workspace item from local or server
 * timestamps, and formats times and durations for display.
 */
package kz.torrovel.crm.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max

object BayTiming {
    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Reads ISO local date-time text and allows a space in place of T; blank or unparsable text
     * gives 0, which means unknown.
     */
    fun parseServerMillis(value: String?, zone: ZoneId = ZoneId.systemDefault()): Long {
        val text = value?.trim().orEmpty()
        if (text.isBlank()) return 0L
        return runCatching {
            LocalDateTime.parse(text.replace(' ', 'T'))
                .atZone(zone)
                .toInstant()
                .toEpochMilli()
        }.getOrDefault(0L)
    }

    fun status(item: WorkspaceItem, nowMillis: Long = System.currentTimeMillis()): BayTimingStatus {
        // A positive local start time takes priority over the server value.
        val startedMillis = item.localStartedAt.takeIf { it > 0L } ?: parseServerMillis(item.startedAt)
        val estimated = item.estimatedMinutes.coerceAtLeast(0)
        val endedMillis = parseServerMillis(item.estimatedEndAt)
            .takeIf { it > 0L }
            ?: if (startedMillis > 0L && estimated > 0) startedMillis + estimated * 60_000L else 0L
        val elapsed = if (startedMillis > 0L) {
            max(0L, nowMillis - startedMillis) / 60_000L
        } else {
            0L
        }
        val remaining = if (endedMillis > nowMillis) {
            (endedMillis - nowMillis + 59_999L) / 60_000L
        } else {
            0L
        }
        // An end time of 0 means unknown, so no overdue time is counted.
        val overdue = if (endedMillis in 1..(nowMillis - 1)) {
            (nowMillis - endedMillis) / 60_000L
        } else {
            0L
        }
        return BayTimingStatus(estimated, endedMillis, elapsed, remaining, overdue)
    }

    fun clock(millis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        if (millis <= 0L) "—" else Instant.ofEpochMilli(millis).atZone(zone).format(clock)

    fun duration(minutes: Long): String = when {
        minutes >= 60L -> "${minutes / 60L} ч ${minutes % 60L} мин"
        else -> "$minutes мин"
    }
}

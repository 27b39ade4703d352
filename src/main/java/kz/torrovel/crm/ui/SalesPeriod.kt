package kz.torrovel.crm.ui

import java.time.LocalDate

/**
 * label is display text, and values() keeps this declaration order.
 */
enum class SalesPeriod(val label: String) {
    TODAY("Сегодня"),
    YESTERDAY("Вчера"),
    WEEK("7 дней"),
    MONTH("Месяц"),
    CUSTOM("Период");

    /** First day of the period: WEEK is the last 7 days with today, MONTH starts on the 1st; CUSTOM has no range of its own. */
    fun from(): LocalDate = when (this) {
        YESTERDAY -> LocalDate.now().minusDays(1)
        WEEK -> LocalDate.now().minusDays(6)
        MONTH -> LocalDate.now().withDayOfMonth(1)
        else -> LocalDate.now()
    }

    /** Last day of the period: today, or yesterday for YESTERDAY. */
    fun to(): LocalDate = if (this == YESTERDAY) LocalDate.now().minusDays(1) else LocalDate.now()
}

package kz.torrovel.crm.ui

/**
 * label is display text, and values() keeps this declaration order.
 */
enum class SalesPeriod(val label: String) {
    TODAY("Сегодня"),
    YESTERDAY("Вчера"),
    WEEK("7 дней"),
    MONTH("Месяц"),
    CUSTOM("Период")
}

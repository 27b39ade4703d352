package kz.torrovel.crm.ui

/**
 * The sales analytics' periods, sent to erp-sales as their value; the server gives each its bounds.
 * The production report keeps its own SalesPeriod.
 */
enum class SalesAnalyticsPeriod(val value: String) {
    DAY("day"), WEEK("week"), MONTH("month"), YEAR("year"), CUSTOM("custom")
}

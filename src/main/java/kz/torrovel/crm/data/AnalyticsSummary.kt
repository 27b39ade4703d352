/*
 * Analytics totals as integers (revenue, washes, average, customers), all zero by default.
 */
package kz.torrovel.crm.data

data class AnalyticsSummary(
    val revenue: Int = 0,
    val washes: Int = 0,
    val average: Int = 0,
    val customers: Int = 0
)

/*
 * Snapshot of a bay's regulated minutes, expected end time in milliseconds, and elapsed, remaining
 * and overtime minutes.
 */
package kz.torrovel.crm.data

data class BayTimingStatus(
    val regulationMinutes: Int,
    val expectedEndMillis: Long,
    val elapsedMinutes: Long,
    val remainingMinutes: Long,
    val overtimeMinutes: Long,
)

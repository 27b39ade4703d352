/*
 * Turns request outcomes into a ConnectionStatus. A success clears the failure count and reports
 * ONLINE at once. Failures report CHECKING until both the failure count and the time since the
 * first failure reach their limits. Both methods are synchronized, so calls from several threads
 * share one counter.
 */
package kz.torrovel.crm.data

class ConnectionStatusTracker(
    private val failuresForOffline: Int = 3,
    private val minimumFailureWindowMs: Long = 8_000L,
) {
    private var failures = 0
    private var firstFailureAt: Long? = null
    private var lastSuccessAt: Long? = null
    var status: ConnectionStatus = ConnectionStatus.CHECKING
        private set

    @Synchronized
    fun onSuccess(nowMs: Long = System.currentTimeMillis()): ConnectionStatus {
        failures = 0
        firstFailureAt = null
        lastSuccessAt = nowMs
        status = ConnectionStatus.ONLINE
        return status
    }

    @Synchronized
    fun onFailure(nowMs: Long, attemptStartedAtMs: Long = nowMs): ConnectionStatus {
        // Ignore failures of attempts that started before the latest success.
        if (lastSuccessAt?.let { attemptStartedAtMs <= it } == true) return status
        if (failures == 0) firstFailureAt = nowMs
        failures++
        val observedWindow = nowMs - (firstFailureAt ?: nowMs)
        // With the defaults, failures at 0, 3000 and 6000 ms stay CHECKING, and a fourth failure
        // at 8000 ms gives OFFLINE.
        status = if (failures >= failuresForOffline && observedWindow >= minimumFailureWindowMs) {
            ConnectionStatus.OFFLINE
        } else {
            ConnectionStatus.CHECKING
        }
        return status
    }
}

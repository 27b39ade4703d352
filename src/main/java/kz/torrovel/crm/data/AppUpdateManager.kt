/*
 * Runs update checks through the injected fetch and publishes the result as an observable state.
 * Each fetched release is filtered with AppUpdateRules against the installed build. The memory
 * stores when the next automatic check is due and which version code was snoozed. Calls made while
 * a check is still running can change its result: a manual check makes the result visible, and a
 * dismissal discards it.
 */
package kz.torrovel.crm.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdateManager(
    val installed: InstalledAppRelease,
    private val memory: AppUpdateMemory,
    private val fetch: suspend () -> OfficialAppRelease?,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    private val mutable = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutable.asStateFlow()
    // Set by a manual check, including one that joins a running check, so the result shows even
    // when there is no update or the fetch fails.
    private var manualPending = false
    // Set by dismiss during a running check so the result becomes an empty state.
    private var suppressResult = false

    suspend fun check(manual: Boolean = false) {
        if (mutable.value.checking) {
            if (manual) {
                manualPending = true
                suppressResult = false
                mutable.value = mutable.value.copy(feedback = AppUpdateFeedback.CHECKING)
            }
            return
        }
        if (!manual && !AppUpdateRules.automaticDue(clock(), memory.nextAutomaticCheck)) return
        // Automatic checks never replace something already on screen.
        if (!manual && (mutable.value.release != null || mutable.value.feedback != null)) return
        manualPending = manual
        suppressResult = false
        mutable.value = AppUpdateState(
            checking = true,
            feedback = if (manual) AppUpdateFeedback.CHECKING else null
        )
        try {
            val current = fetch()
            val resolvedAt = clock()
            // Stored before filtering, so a release that is offered, filtered out or null always
            // moves the next automatic check six hours out.
            memory.nextAutomaticCheck = resolvedAt + AppUpdateRules.CHECK_INTERVAL
            val release = current?.takeIf { candidate -> AppUpdateRules.canOffer(candidate, installed) }
            mutable.value = when {
                suppressResult -> AppUpdateState()
                release != null && (
                    manualPending || AppUpdateRules.reminderDue(
                        release, resolvedAt, memory.deferredCode, memory.deferredUntil
                    )
                ) -> AppUpdateState(release = release)
                manualPending -> AppUpdateState(feedback = AppUpdateFeedback.CURRENT)
                else -> AppUpdateState()
            }
        } catch (error: CancellationException) {
            mutable.value = AppUpdateState()
            throw error
        } catch (_: Exception) {
            // A failed fetch retries after 15 minutes instead of 6 hours.
            memory.nextAutomaticCheck = clock() + AppUpdateRules.RETRY_INTERVAL
            mutable.value = AppUpdateState(
                feedback = if (manualPending) AppUpdateFeedback.UNAVAILABLE else null
            )
        } finally {
            manualPending = false
        }
    }

    fun dismiss() {
        if (mutable.value.checking) {
            manualPending = false
            suppressResult = true
        }
        // Snoozes this version code for 24 hours, which reminderDue later checks.
        mutable.value.release?.let { release ->
            memory.deferredCode = release.code
            memory.deferredUntil = clock() + AppUpdateRules.REMIND_INTERVAL
        }
        mutable.value = AppUpdateState()
    }

    fun browserUnavailable() {
        mutable.value = AppUpdateState(feedback = AppUpdateFeedback.BROWSER_UNAVAILABLE)
    }
}

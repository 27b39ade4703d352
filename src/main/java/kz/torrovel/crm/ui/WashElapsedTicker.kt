/*
 * Loops until its coroutine is cancelled, storing the current time in the shared state every
 * thirty seconds.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

suspend fun washElapsedTicker(now: MutableLongState) {
    while (true) {
        delay(30_000L)
        now.longValue = System.currentTimeMillis()
    }
}

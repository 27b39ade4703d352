/*
 * Keeps recent network samples in memory and broadcasts a signal for each reported API success.
 * record puts the newest sample first and trims the deque to 100, so snapshot lists the newest
 * first.
 */
package kz.torrovel.crm.data

import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Process-local ring buffer of the most recent network samples. */
object NetworkMetrics {
    private val samples = ConcurrentLinkedDeque<NetworkSample>()

    /** Emits once for every successful API call. */
    private val _apiSuccesses = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val apiSuccesses = _apiSuccesses.asSharedFlow()

    fun record(sample: NetworkSample) {
        samples.addFirst(sample)
        while (samples.size > 100) samples.pollLast()
    }

    fun markApiSuccess() {
        // tryEmit never suspends; with no subscribers the signal is lost, and a full buffer drops
        // its oldest entry.
        _apiSuccesses.tryEmit(Unit)
    }

    fun snapshot(): List<NetworkSample> = samples.toList()

    fun clear() = samples.clear()
}

/*
 * Turns Android default-network callbacks into a deduplicated stream of network snapshots and, for
 * each snapshot, runs a probe loop that emits connection statuses. Each pass either calls the
 * health endpoint or builds a failure result without a request, then passes the result to a
 * ConnectionStatusTracker. API successes reported through NetworkMetrics go to the same tracker.
 * When the network state changes, the loop restarts and its offline backoff is reset.
 */
package kz.torrovel.crm.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.Request

/**
 * Tracks server reachability by periodically probing the health endpoint,
 * driven by the current Android network state.
 */
class ServerConnectionMonitor(context: Context) {
    private val connectivity =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The stream starts with CHECKING, and distinctUntilChanged drops repeats, so a steady state
     * emits only once.
     */
    fun connectionStatuses(): Flow<ConnectionStatus> = channelFlow {
        val tracker = ConnectionStatusTracker()
        trySend(ConnectionStatus.CHECKING)
        // This runs concurrently with the probe loop and shares its tracker, so any successful API
        // call counts the same as a successful probe.
        launch { NetworkMetrics.apiSuccesses.collect { trySend(tracker.onSuccess()) } }
        // collectLatest cancels the running loop on each new network snapshot, so probing restarts
        // at once with offlineRetryIndex back at 0.
        networkState.collectLatest { network ->
            var offlineRetryIndex = 0
            while (currentCoroutineContext().isActive) {
                val startedAt = System.currentTimeMillis()
                // When the snapshot rules out reaching the server, no request is made; the failure
                // kind records whether the network is suspended or absent.
                val result = if (network.canAttemptServer) probeServer()
                else ServerProbeResult(
                    reachable = false,
                    durationMs = 0L,
                    failureKind = if (network.suspended) "suspended" else "no_network",
                )
                val status = if (result.reachable) tracker.onSuccess()
                else tracker.onFailure(System.currentTimeMillis(), startedAt)
                trySend(status)
                // A reachable probe waits 20 s. An OFFLINE status waits 2, 4, 8, 15, then 30 s on
                // every later pass. Any other failure keeps a 4 s cadence minus the probe time, so
                // a 1,500 ms probe waits 2,500 ms.
                val delayMs = if (result.reachable) {
                    offlineRetryIndex = 0
                    ONLINE_PROBE_INTERVAL_MS
                } else if (status == ConnectionStatus.OFFLINE) {
                    // Back off step by step, staying at the longest interval once reached.
                    OFFLINE_RETRY_MS[offlineRetryIndex.coerceAtMost(OFFLINE_RETRY_MS.lastIndex)]
                        .also { offlineRetryIndex = (offlineRetryIndex + 1).coerceAtMost(OFFLINE_RETRY_MS.lastIndex) }
                } else {
                    (PROBE_CADENCE_MS - result.durationMs).coerceAtLeast(0L)
                }
                // A probe that used the whole cadence leaves a zero delay, so the next probe
                // starts immediately.
                if (delayMs > 0) delay(delayMs)
            }
        }
    }.distinctUntilChanged()

    /**
     * The first snapshot is sent before registration, so collectors see the current state without
     * waiting for a callback.
     */
    private val networkState = callbackFlow {
        fun snapshot(): AndroidNetworkState {
            // With no active network or no capabilities, every flag is false.
            val activeNetwork = connectivity.activeNetwork ?: return AndroidNetworkState(false, false, false)
            val capabilities = connectivity.getNetworkCapabilities(activeNetwork)
                ?: return AndroidNetworkState(false, false, false)
            return AndroidNetworkState(
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
            )
        }
        // Every callback re-reads the active network instead of using its own arguments, so the
        // snapshot always describes the default network.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(snapshot()) }
            override fun onLost(network: Network) { trySend(snapshot()) }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { trySend(snapshot()) }
        }
        trySend(snapshot())
        connectivity.registerDefaultNetworkCallback(callback)
        awaitClose { connectivity.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /**
     * The blocking OkHttp call runs on the IO dispatcher.
     */
    suspend fun probeServer(): ServerProbeResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${ApiFactory.BASE_URL}health.php?connection_probe=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .build()
        val startedAt = System.nanoTime()
        try {
            val call = ApiFactory.httpClient().newCall(request)
            // This per-call timeout caps the whole call at 4 s, regardless of the shared client's
            // settings.
            call.timeout().timeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // The server counts as reachable only for a 2xx response whose body contains the exact
            // substring "ok":true.
            call.execute().use { response ->
                val reachable = response.isSuccessful &&
                    response.body?.string()?.contains("\"ok\":true") == true
                ServerProbeResult(
                    reachable = reachable,
                    durationMs = (System.nanoTime() - startedAt) / 1_000_000,
                    httpCode = response.code,
                    failureKind = if (reachable) null else "response",
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled loop stops instead of recording a failed
            // probe.
            throw error
        } catch (error: Exception) {
            ServerProbeResult(
                reachable = false,
                durationMs = (System.nanoTime() - startedAt) / 1_000_000,
                failureKind = networkFailureKind(error),
            )
        }
    }

    /** Lightweight, uncached health probe. */
    suspend fun serverReachable(bearer: String): Boolean = probeServer().reachable

    private companion object {
        const val PROBE_TIMEOUT_MS = 4_000L
        const val PROBE_CADENCE_MS = 4_000L
        const val ONLINE_PROBE_INTERVAL_MS = 20_000L
        /**
         * These are indexed by offlineRetryIndex, and the last entry repeats once it is reached.
         */
        val OFFLINE_RETRY_MS = longArrayOf(2_000L, 4_000L, 8_000L, 15_000L, 30_000L)
    }
}

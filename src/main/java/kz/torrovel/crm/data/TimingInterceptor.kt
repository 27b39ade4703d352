/*
 * OkHttp interceptor that times each call in milliseconds and records the path, duration and
 * status code in NetworkMetrics.
 */
package kz.torrovel.crm.data

import okhttp3.Interceptor
import okhttp3.Response

class TimingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val started = System.nanoTime()
        val path = chain.request().url.encodedPath
        return try {
        val response = chain.proceed(chain.request())
        val elapsed = (System.nanoTime() - started) / 1_000_000
        NetworkMetrics.record(NetworkSample(path, elapsed, response.code))
        // Only successful calls outside the health check mark the API as reachable, so a health
        // probe alone never counts.
        if (response.isSuccessful && !path.endsWith("/health.php")) {
            NetworkMetrics.markApiSuccess()
        }
        response
    } catch (error: Exception) {
        val elapsed = (System.nanoTime() - started) / 1_000_000
        NetworkMetrics.record(NetworkSample(path, elapsed, 0, networkFailureKind(error)))
        throw error
    }
    }
}

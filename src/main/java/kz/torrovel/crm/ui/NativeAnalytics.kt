/*
 * Holds the analytics screen's query and outcome in saveable Compose state and defines a suspend
 * loader over it. The loader builds a cache key from the period and date range and shows any
 * cached reply at once. It then asks the server and either caches the fresh reply or shows the
 * reply's error text. Failures keep the cached result unless access is refused.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import retrofit2.HttpException

// Analytics screen state and the suspend loader that reads the cached analytics,
// calls the server and stores the outcome.
@Composable
internal fun NativeAnalytics(
    api: MobileApi,
    token: String,
    userId: Long,
    cache: NativeCache
) {
    val loading = rememberSaveable { mutableStateOf(false) }
    val period = rememberSaveable { mutableStateOf("day") }
    // The default range runs from 30 days before today through today, both as ISO date strings.
    val from = rememberSaveable { mutableStateOf(LocalDate.now().minusDays(30).format(DateTimeFormatter.ISO_DATE)) }
    val to = rememberSaveable { mutableStateOf(LocalDate.now().format(DateTimeFormatter.ISO_DATE)) }
    val result = rememberSaveable(stateSaver = NativeJsonStateSaver) { mutableStateOf<JsonObject?>(null) }
    val error = rememberSaveable { mutableStateOf("") }

    fun setLoading(value: Boolean) { loading.value = value }
    fun setResult(value: JsonObject?) { result.value = value }
    fun setError(value: String) { error.value = value }

    // Shows the cached analytics first, then refreshes from the server and caches a successful reply.
    suspend fun load() {
        setLoading(true)
        // All three query values go into the key, so each period and range combination is cached
        // separately.
        val key = "analytics:${period.value}:${from.value}:${to.value}"
        val stored = withContext(Dispatchers.IO) { cache.get(key, JsonObject::class.java) }
        setResult(stored)
        setError("")
        try {
            val response = api.nativeScreen(
                token,
                userId,
                "analytics",
                mapOf("period" to period.value, "from" to from.value, "to" to to.value)
            )
            // Only an "ok" text of exactly "true" counts as success; any other reply also drops
            // the cached result just shown.
            if (response.text("ok") == "true") {
                setResult(response)
                withContext(Dispatchers.IO) { cache.put(key, response) }
            } else {
                setResult(null)
                setError(response.text("error"))
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing a no-connection
            // message.
            throw error
        } catch (error: Exception) {
            setError(
                if (error is HttpException && error.code() in listOf(401, 403)) {
                    setResult(null)
                    "Нет доступа к аналитике."
                } else if (result.value == null) {
                    "Для первой загрузки нужна связь."
                } else {
                    "Нет связи. Показана сохранённая аналитика."
                }
            )
        } finally {
            // Loading is reset on every path, including cancellation.
            setLoading(false)
        }
    }
}

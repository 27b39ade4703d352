package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.SessionStore
import retrofit2.HttpException

// Loads the finance screen: restores the session and cache when needed, shows cached data first,
// fetches the finance data from the server, stores it, and sets the loading flag and any error message.
private suspend fun load(context: Context, profileId: Long, api: MobileApi, token: String, queueId: Long, loading: MutableState<Boolean>, cache: MutableState<NativeCache?>, queueKey: MutableState<String>, finance: MutableState<JsonObject?>, error: MutableState<String?>) {
    setLoading(loading, true)
    try {
        if (cache(cache) == null) {
            val session = withContext(Dispatchers.IO) {
                SessionStore(context).restoreSession()
            }
                ?: kotlin.error("Требуется вход")
            setQueueKey(queueKey, "${session.organization?.id}:${session.user?.id}")
            // Cache entries are keyed by organization, user and profile, for example "5:12:3".
            setCache(cache, NativeCache(context, "${queueKey(queueKey)}:$profileId"))
        }
        if (finance(finance) == null) {
            val cachedFinance = withContext(Dispatchers.IO) { cache(cache)?.get("finance:${queueId}", JsonObject::class.java) }
            setFinance(finance, cachedFinance)
        }
        val response = api.nativeScreen(token, profileId, "finance", mapOf("queue_id" to queueId.toString()))
        if (response.text("ok") != "true") {
            setError(error, response.text("error"))
            // Any cached finance already shown stays visible, and finally still clears the loading
            // flag.
            return
        }
        setFinance(finance, response)
        withContext(Dispatchers.IO) { cache(cache)?.put("finance:${queueId}", response) }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine ends it instead of turning it into an error
        // message below.
        throw e
    } catch (e: Exception) {
        val message = if (e is HttpException && e.code() in listOf(401, 403)) {
            // On 401 or 403, the cached figures are cleared so they are not shown without access.
            setFinance(finance, null)
            "Нет доступа. Войдите заново или уточните права."
        } else if (finance(finance) == null) {
            "Для первой загрузки оплат нужна связь."
        } else {
            "Показана сохранённая сумма. Платёж сохранится на телефоне и отправится при появлении связи."
        }
        setError(error, message)
    } finally {
        setLoading(loading, false)
    }
}

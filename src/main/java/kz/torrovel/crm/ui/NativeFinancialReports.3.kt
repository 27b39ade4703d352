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

// Restores a session-bound cache when none exists, shows the cached report, then fetches a
// fresh one and stores it; on failure the cached copy stays and the reason is reported.
private suspend fun load(
    screen: String,
    api: MobileApi,
    token: String,
    branch: Long,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    cacheState: MutableState<NativeCache?>,
    context: Context,
    statusState: MutableState<String>,
    dateFromState: MutableState<String>,
    dateToState: MutableState<String>,
    branchState: MutableState<String>,
    typeState: MutableState<String>,
    reportState: MutableState<JsonObject?>
) {
    setLoading(loadingState, true)
    setError(errorState, "")
    try {
        if (currentCache(cacheState) == null) {
            val restored = withContext(Dispatchers.IO) {
                val response = SessionStore(context).restoreSession()
                    ?: error("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0432\u0445\u043e\u0434")
                // The cache is bound to the organization and user of the restored session.
                val owner = "${response.organization?.id}:${response.user?.id}"
                // A missing organization or user id is written as "null" in the owner string.
                owner to NativeCache(context, "$owner:$branch")
            }
            setStatus(statusState, restored.first)
            setCache(cacheState, restored.second)
        }
        // The key holds the screen and its filters, so each filter combination has its own entry.
        val key = screen + ":" + buildQuery(dateFromState, dateToState, branchState, typeState)
        val cache = currentCache(cacheState)
        // The cached report is shown before the network call; it is null when there is no cache or
        // no entry for this key.
        setReport(reportState, withContext(Dispatchers.IO) { cache?.get(key, JsonObject::class.java) })
        val r = api.nativeScreen(token, branch, screen, buildQuery(dateFromState, dateToState, branchState, typeState))
        // A response without ok "true" leaves the cached report shown and the cache unchanged.
        if (text(r, "ok") != "true") {
            setError(errorState, text(r, "error"))
            return
        }
        setReport(reportState, r)
        withContext(Dispatchers.IO) { cache?.put(key, r) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On 401 or 403 the shown report is cleared so data is not displayed after access changed;
        // other failures keep any cached report visible.
        val message = if (e is HttpException && listOf(401, 403).contains(e.code())) {
            setReport(reportState, null)
            "\u0414\u043e\u0441\u0442\u0443\u043f \u0438\u0437\u043c\u0435\u043d\u0451\u043d. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0437\u0430\u043d\u043e\u0432\u043e."
        } else if (cachedReport(reportState) != null) {
            "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438. \u041f\u043e\u043a\u0430\u0437\u0430\u043d\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u0430\u044f \u043a\u043e\u043f\u0438\u044f."
        } else {
            "\u0414\u043b\u044f \u043f\u0435\u0440\u0432\u043e\u0439 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445 \u043d\u0443\u0436\u043d\u0430 \u0441\u0432\u044f\u0437\u044c."
        }
        setError(errorState, message)
    } finally {
        setLoading(loadingState, false)
    }
}

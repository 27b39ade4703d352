package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.SessionStore

// Loads the detailing screen: on first run restores the session and reads the cached
// draft, detailing and journal snapshot, then refreshes the detailing from the server.
// Any failure other than cancellation leaves the cached data and shows a message.
internal suspend fun nativeDetailingLoad(
    context: Context,
    branch: Long,
    api: MobileApi,
    screen: String,
    loading: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    userKey: MutableState<String>,
    draft: MutableState<DetailingDraft>,
    data: MutableState<JsonObject?>,
    journal: MutableState<NativeJournalSnapshot>,
    cacheReady: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loading.value = true
    try {
        // The cache doubles as the first-run flag, so the session and cached data are read only
        // once.
        if (cache.value == null) {
            val session = checkNotNull(withContext(Dispatchers.IO) { SessionStore(context).restoreSession() }) { "Требуется вход" }
            userKey.value = "${session.organization?.id}:${session.user?.id}"
            // Cache entries are scoped per organization, user and branch.
            val nextCache = NativeCache(context, "${userKey.value}:$branch")
            cache.value = nextCache
            val cached = withContext(Dispatchers.IO) {
                Triple(
                    nextCache.get("detailing-draft", DetailingDraft::class.java) ?: DetailingDraft(),
                    nextCache.get("detailing", JsonObject::class.java),
                    nextCache.snapshot(userKey.value, branch)
                )
            }
            draft.value = cached.first
            data.value = cached.second
            journal.value = cached.third
            // Set before the network call so the cached data can show while the refresh runs.
            cacheReady.value = true
        }
        val json = api.nativeScreen(screen, branch, "detailing")
        // A response without ok "true" throws with the server's error text, leaving the cached
        // data in place.
        check(text(json, "ok") == "true") { text(json, "error") }
        data.value = json
        withContext(Dispatchers.IO) { cache.value!!.put("detailing", json) }
        error.value = ""
    } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled load stops here instead of being shown as a
        // connection message.
        throw error
    } catch (_: Exception) {
        // A null value means neither the cache nor the server produced detailing, so nothing can
        // be shown.
        error.value = if (data.value == null) "Для первой загрузки детейлинга нужна связь." else "Нет связи. Показаны сохранённые данные."
    } finally {
        loading.value = false
    }
}

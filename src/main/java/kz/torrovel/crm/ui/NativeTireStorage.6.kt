package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import retrofit2.HttpException

private const val TIRE_DRAFT_KEY = "intake-draft"

// Restores the cached screen, draft and journal snapshot when the owner changes, then refreshes
// the screen from the server and caches it.
suspend fun load(
    ownerKey: String,
    api: MobileApi,
    screenId: String,
    branch: Long,
    loading: MutableState<Boolean>,
    currentOwner: MutableState<String>,
    cache: NativeCache,
    screen: MutableState<JsonObject?>,
    draft: MutableState<TireIntakeDraft?>,
    snapshot: MutableState<NativeJournalSnapshot?>,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
) {
    loading.value = true
    try {
        // The cache is read only when the owner changes; repeat loads for the same owner go
        // straight to the server.
        if (currentOwner.value != ownerKey) {
            currentOwner.value = ownerKey
            val cached = withContext(Dispatchers.IO) {
                val cachedScreen = cache.get("screen", JsonObject::class.java)
                val cachedDraft = cache.get(TIRE_DRAFT_KEY, TireIntakeDraft::class.java)
                    ?: TireIntakeDraft()
                Triple(cachedScreen, cachedDraft, cache.snapshot(currentOwner.value, branch))
            }
            screen.value = cached.first
            draft.value = cached.second
            snapshot.value = cached.third
            ready.value = true
        }
        val remote = api.nativeScreen(screenId, branch, "tire-storage")
        // A reply without ok "true" throws here and is handled like a network failure, keeping any
        // cached screen.
        check(remote.text("ok") == "true") { remote.text("error") }
        screen.value = remote
        withContext(Dispatchers.IO) { cache.put("screen", remote) }
        message.value = ""
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val recognizedHttp = error is HttpException &&
            error.code() in setOf(401, 403)
        // 401 or 403 drops the cached screen and clears ready, so stale data is not shown.
        if (recognizedHttp) {
            screen.value = null
            ready.value = false
            message.value = "Нет доступа. Выполните вход заново."
        } else {
            message.value = if (screen.value != null) {
                "Нет связи. Показана сохранённая копия."
            } else {
                "Для первой загрузки нужен интернет."
            }
        }
    } finally {
        // Runs on cancellation too, so loading is never left set.
        loading.value = false
    }
}

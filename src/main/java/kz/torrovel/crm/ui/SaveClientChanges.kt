/*
 * Saves an edited client name and phone by submitting an operation to the local cache. It then
 * patches a copy of the dashboard detail and refreshes the client lists, before notifying CRM and
 * reading the operation's delivery status. If the status is "accepted", the refresh counter is
 * bumped; if it is "rejected", the rejection reason is shown and the previous values are put back.
 * Cancellation is rethrown, other exceptions become a status message, and pending is cleared in
 * every case.
 */
package kz.torrovel.crm.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.torrovel.crm.data.NativeCache

internal suspend fun saveClientChanges(
    detail: JsonObject,
    cache: NativeCache,
    owner: String,
    branch: Long,
    fullName: String,
    phone: String,
    selected: MutableState<String>,
    dashboard: MutableState<JsonObject?>,
    query: MutableState<String>,
    filter: MutableState<String>,
    sort: MutableState<String>,
    editing: MutableState<Boolean>,
    status: MutableState<String?>,
    context: Context,
    refresh: MutableIntState,
    pending: MutableState<Boolean>
) {
    // The values from before the edit are captured first so that a rejection can restore them.
    val previousName = text(detail, "full_name")
    val previousPhone = text(detail, "phone")
    try {
        try {
            val operationId = withContext(Dispatchers.IO) {
                submitOperation(
                    cache = cache,
                    owner = owner,
                    branch = branch,
                    fullName = fullName,
                    phone = phone,
                    selected = selected
                )
            }
            // A copy is edited and then assigned, so the current dashboard object is never changed
            // in place.
            val next = dashboard.value?.deepCopy()
            // If detail is missing or is not an object, the copy is published unchanged.
            next?.get("detail")?.takeIf { it.isJsonObject }?.asJsonObject?.apply {
                addProperty("full_name", fullName)
                addProperty("phone", phone)
            }
            // When no dashboard is loaded, the client lists are not refreshed.
            if (next != null) {
                dashboard.value = next
                withContext(Dispatchers.IO) {
                    refreshClientLists(
                        cache = cache,
                        detail = next,
                        selected = selected,
                        query = query,
                        filter = filter,
                        sort = sort
                    )
                }
            }
            editing.value = false
            status.value = "Изменения сохранены на телефоне и отправляются в CRM."
            withContext(Dispatchers.IO) { context.notifyCrm() }
            // Any delivery status other than accepted or rejected leaves the interim message
            // shown.
            val delivery = withContext(Dispatchers.IO) {
                cache.operationStatus(owner, branch, operationId)
            }
            when (delivery) {
                "accepted" -> {
                    status.value = "Имя и телефон клиента обновлены."
                    refresh.intValue += 1
                }
                "rejected" -> {
                    val reason = withContext(Dispatchers.IO) {
                        rejectionMessage(context, owner, branch, operationId)
                    }
                    // A blank rejection reason falls back to the generic message.
                    status.value = reason.ifBlank {
                        "CRM не приняла изменения."
                    }
                    // Roll back the local edit when CRM rejects it.
                    val restored = dashboard.value?.deepCopy()
                    // The restore patches the current dashboard value, not the copy made earlier.
                    restored?.get("detail")?.takeIf { it.isJsonObject }?.asJsonObject?.apply {
                        addProperty("full_name", previousName)
                        addProperty("phone", previousPhone)
                    }
                    if (restored != null) {
                        dashboard.value = restored
                    }
                }
            }
        } catch (error: CancellationException) {
            // This rethrow lets cancellation propagate instead of being shown as a save error.
            throw error
        } catch (error: Exception) {
            status.value = error.message ?: "Не удалось сохранить изменения на телефоне"
        }
    } finally {
        // This runs after success, failure and cancellation alike.
        pending.value = false
    }
}

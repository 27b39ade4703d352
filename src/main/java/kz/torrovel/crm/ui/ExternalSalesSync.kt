/*
 * Sends an external sales sync action when the loaded dashboard allows writes, shows the result in
 * the notice, then reloads the dashboard. The syncing flag covers the whole sequence, including
 * the reload.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

internal suspend fun externalSalesSync(
    api: MobileApi,
    bearer: String,
    branchId: Long,
    syncingExternal: MutableState<Boolean>,
    payload: MutableState<JsonObject?>,
    notice: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    analyticsRevision: MutableIntState
) {
    // Set before any work starts; the finally block clears it on every exit path, including
    // errors.
    syncingExternal.value = true
    try {
        payload.value?.let { panel ->
            if (panel.bool("can_write")) try {
                // A new random operation id is made on every call, so each call sends a distinct
                // operation.
                val response = api.nativeSave(bearer, branchId, "erp-actions", mapOf("action" to "external_sales_sync", "operation_id" to UUID.randomUUID().toString()))
                notice.value = if (response.bool("ok")) response.text("message") else "Ошибка: " + response.text("error")
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being shown as a sync
                // error.
                throw cancelled
            } catch (_: Exception) {
                notice.value = "Ошибка: Shop/Academy не подтвердили синхронизацию. Повторите — продажи повторно не зачислятся."
            }
        }
        // Runs even when payload is null, writing is not allowed or the request failed.
        loadDashboard(loading, error, api, bearer, branchId, payload, analyticsRevision)
    } finally {
        syncingExternal.value = false
    }
}

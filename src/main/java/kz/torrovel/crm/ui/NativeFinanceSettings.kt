/*
 * Saves finance settings by turning the form state into a string map under the settings action. It
 * passes that map, with the other arguments unchanged, to nativeFinanceSave.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

suspend fun nativeFinanceSettings(
    basis: MutableState<String>,
    start: MutableState<String>,
    enabled: MutableState<Boolean>,
    adminRules: MutableState<Boolean>,
    onFinished: () -> Unit,
    busy: MutableState<Boolean>,
    financeCache: MutableState<NativeCache?>,
    branch: Long,
    queueId: Long,
    owner: MutableState<String>,
    paymentPending: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    api: MobileApi,
    bearer: String,
    data: MutableState<JsonObject?>
) {
    val map = buildMap {
        put("action", "settings")
        put("salary_basis", basis.value)
        put("day_start", start.value)
        // A true flag is sent as 1, and a false flag is left out instead of being sent as 0. With
        // both switches off, the map holds only action, salary_basis and day_start.
        if (enabled.value) put("enabled", "1")
        if (adminRules.value) put("admin_rules", "1")
    }
    nativeFinanceSave(
        onFinished,
        busy,
        financeCache,
        branch,
        queueId,
        owner,
        paymentPending,
        error,
        context,
        api,
        bearer,
        data,
        map
    )
}

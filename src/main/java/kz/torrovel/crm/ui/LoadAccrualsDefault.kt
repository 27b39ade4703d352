/*
 * Forwards a branch accruals load to loadNativeTireAccruals with the same state holders, omitting
 * employeeId and reset so that the callee's default values for them apply.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal suspend fun loadAccrualsDefault(
    api: MobileApi, bearer: String, branch: Long, employee: MutableState<String>,
    busy: MutableState<Boolean>, data: MutableState<JsonObject?>, filter: MutableLongState,
    from: MutableState<String>, to: MutableState<String>,
    lines: MutableState<List<JsonObject>?>, message: MutableState<String?>
) {
    loadNativeTireAccruals(
        api, bearer, branch, employee, busy, data, filter, from, to, lines, message
    )
}

/*
 * Runs the same accruals load as the default path but with reset set to true, while employeeId
 * keeps the callee's default.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal suspend fun loadAccrualsReset(
    api: MobileApi, bearer: String, branch: Long, employee: MutableState<String>,
    busy: MutableState<Boolean>, data: MutableState<JsonObject?>, filter: MutableLongState,
    from: MutableState<String>, to: MutableState<String>,
    lines: MutableState<List<JsonObject>?>, message: MutableState<String?>
) {
    // The other arguments go in the same order as the default call, so the reset flag is the only
    // difference.
    loadNativeTireAccruals(
        api, bearer, branch, employee, busy, data, filter, from, to, lines, message,
        reset = true
    )
}

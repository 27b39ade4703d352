/*
 * Starts an accruals load for a single employee by passing that employee's id, along with all the
 * shared state holders, to loadNativeTireAccruals.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal suspend fun loadAccrualsForEmployee(
    summary: JsonObject, api: MobileApi, bearer: String, branch: Long,
    employee: MutableState<String>, busy: MutableState<Boolean>,
    data: MutableState<JsonObject?>, filter: MutableLongState, from: MutableState<String>,
    to: MutableState<String>, lines: MutableState<List<JsonObject>?>, message: MutableState<String?>
) {
    // The id is read from the summary's employee_id field through text, not from the employee
    // state holder.
    val employeeId = text(summary, "employee_id")
    loadNativeTireAccruals(
        api, bearer, branch, employee, busy, data, filter, from, to, lines, message,
        employeeId = employeeId
    )
}

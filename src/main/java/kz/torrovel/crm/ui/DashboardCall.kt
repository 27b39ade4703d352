/*
 * Fetches the selected branch's dashboard; any thrown failure yields null.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import kz.torrovel.crm.data.DashboardResponse
import kz.torrovel.crm.data.MobileApi

internal suspend fun dashboardCall(
    api: MobileApi,
    bearer: String,
    branchId: MutableLongState,
): DashboardResponse? = runCatching {
    // The branch id is read once, when the call starts.
    api.dashboard(bearer, branchId.longValue)
}.getOrNull()

/*
 * Loads the workspace for the selected branch with the "requests" argument; exceptions propagate,
 * unlike the other two calls.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.WorkspaceResponse

internal suspend fun requestsCall(
    api: MobileApi,
    bearer: String,
    branchId: MutableLongState,
): WorkspaceResponse =
    api.workspace(bearer, branchId.longValue, "requests")

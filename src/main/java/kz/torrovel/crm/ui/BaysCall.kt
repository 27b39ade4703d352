/*
 * Fetches the bays workspace for the branch id read from the state; request failures propagate to
 * the caller.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.WorkspaceResponse

internal suspend fun baysCall(api: MobileApi, bearer: String, branchId: MutableLongState): WorkspaceResponse =
    api.workspace(bearer, branchId.longValue, "bays")

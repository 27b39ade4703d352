/*
 * Fetches the request form for the branch id read from the state at call time; failures propagate
 * instead of yielding null.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.RequestFormResponse

internal suspend fun catalogCall(api: MobileApi, bearer: String, branchId: MutableLongState): RequestFormResponse =
    api.requestForm(bearer, branchId.longValue)

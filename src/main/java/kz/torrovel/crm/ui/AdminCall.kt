package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import kz.torrovel.crm.data.AdminDataResponse
import kz.torrovel.crm.data.MobileApi

// Yields null when the request fails.
internal suspend fun adminCall(api: MobileApi, bearer: String, branchId: MutableLongState): AdminDataResponse? =
    runCatching { api.adminData(bearer, branchId.longValue) }.getOrNull()

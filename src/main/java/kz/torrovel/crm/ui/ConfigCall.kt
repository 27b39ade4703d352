package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.MobileConfigResponse

// Yields null when the request fails.
internal suspend fun configCall(api: MobileApi, bearer: String, branchId: MutableLongState): MobileConfigResponse? =
    runCatching { api.config(bearer, branchId.longValue) }.getOrNull()

/*
 * Fetches wash notifications for the branch held in the Compose state, turning any thrown failure
 * into null.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.WashNotificationsResponse

internal suspend fun notificationsCall(
    api: MobileApi,
    bearer: String,
    branchId: MutableLongState,
): WashNotificationsResponse? = runCatching {
    api.notifications(bearer, branchId.longValue)
}.getOrNull()

/*
 * Acts on a pending tire-booking notification only while openTireOnline is true and the workspace
 * is TIRES. A notification for another owner just sets a message; otherwise it turns on online
 * mode, resets the planner filter to 0 and navigates to the tire planner.
 * TireBookingNotifications.openOnline is cleared in both cases.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kz.torrovel.crm.data.BranchWorkspace
import kz.torrovel.crm.sync.TireBookingNotifications

internal suspend fun TireNotificationCheck(
    openTireOnline: State<Boolean>,
    branchWorkspace: BranchWorkspace,
    owner: String,
    tireOnline: MutableState<Boolean>,
    tirePlannerFilter: MutableLongState,
    page: MutableState<Page>,
    history: MutableState<List<Page>>,
    message: MutableState<String>,
) {
    if (openTireOnline.value && branchWorkspace == BranchWorkspace.TIRES) {
        val requestedOwner = TireBookingNotifications.requestedOwner.value
        // A blank requested owner is accepted for any current owner.
        if (requestedOwner.isNotBlank() && requestedOwner != owner) {
            message.value = "Уведомление относится к другой компании. Выберите её в профиле."
        } else {
            tireOnline.value = true; tirePlannerFilter.longValue = 0L; nativeWorkspaceGo(page, history, Page.TIRE_PLANNER)
        }
        TireBookingNotifications.openOnline.value = false
    }
}

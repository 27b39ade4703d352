package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.MobileConfigResponse

/**
 * The tire branch's overview on HOME: NativeTireDashboard, whose cards and buttons open the jobs,
 * accruals, money and planner pages (the planner on the given point and date, online bookings only
 * when asked).
 */
@Composable
internal fun NativeTireHomePage(
    api: MobileApi,
    bearer: String,
    branch: ApiBranch?,
    owner: String,
    role: String,
    config: MobileConfigResponse?,
    go: (Page) -> Unit,
    plannerPoint: MutableLongState,
    plannerDate: MutableState<String>,
    onlineOnly: MutableState<Boolean>,
) {
    NativeTireDashboard(
        api, bearer, branch, owner, role,
        onJobs = { go(Page.TIRES) },
        onPlanner = { point, date, online ->
            plannerPoint.longValue = point; plannerDate.value = date; onlineOnly.value = online
            go(Page.TIRE_PLANNER)
        },
        onAccruals = { go(Page.TIRE_ACCRUALS) },
        onMoney = { go(Page.TIRE_MONEY) },
    )
}

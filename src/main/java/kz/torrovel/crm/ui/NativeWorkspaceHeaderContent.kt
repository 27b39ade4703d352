/*
 * Builds the workspace header's title, address line and logo, preferring the loaded mobile config
 * over the login session. It passes FenixHeader two actions that only set flags to open the branch
 * and profile panels. A third action depends on the workspace: for tires it opens the planner
 * through nativeWorkspaceGo, and otherwise it opens the notices panel and loads notices.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.BranchWorkspace
import kz.torrovel.crm.data.ConnectionStatus
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.WashNotificationsResponse

@Composable
internal fun NativeWorkspaceHeaderContent(
    session: LoginResponse?,
    branch: ApiBranch?,
    branchWorkspace: BranchWorkspace,
    tirePlannerFilter: MutableLongState,
    page: MutableState<Page>,
    demo: Boolean,
    scope: CoroutineScope,
    api: MobileApi,
    bearer: String,
    branchId: MutableLongState,
    config: MutableState<MobileConfigResponse?>,
    connectionStatus: MutableState<ConnectionStatus>,
    branchOpen: MutableState<Boolean>,
    profileOpen: MutableState<Boolean>,
    tireOnline: MutableState<Boolean>,
    history: MutableState<List<Page>>,
    noticesOpen: MutableState<Boolean>,
    notices: MutableState<WashNotificationsResponse?>,
) {
    // The brand comes from the server config when it is present, and otherwise from the session's
    // organization.
    val brand = config.value?.organization?.brandName ?: session?.organization?.brandName
    // A blank brand falls back to the organization name, or to an empty string when there is none.
    // A null brand falls back to the organization name and then to the literal default. So a blank
    // brand with no session gives an empty title, not the default.
    val org = brand?.ifBlank { session?.organization?.name ?: "" } ?: session?.organization?.name ?: "NaRa CRM"
    // Null or blank parts are dropped before joining. A branch with only an address therefore
    // shows just the address, with no separator.
    val address = listOfNotNull(branch?.name, branch?.address).filter { it.isNotBlank() }.joinToString(" · ")
    FenixHeader(
        org,
        address,
        config.value?.organization?.logoPath ?: session?.organization?.logoPath,
        connectionStatus.value,
        { branchOpen.value = true },
        { profileOpen.value = true },
        remember(branchWorkspace, demo, tirePlannerFilter, page, scope, api, bearer, branchId) {
            {
                // Tire workspaces jump to the planner; others open the notification panel.
                if (branchWorkspace == BranchWorkspace.TIRES) {
                    tireOnline.value = true
                    // This is the same 0 that nativeWorkspaceNavigate gives owners. Here it is
                    // applied for every role.
                    tirePlannerFilter.longValue = 0L
                    // Unlike nativeWorkspaceNavigate, this path sets tireOnline to true and leaves
                    // tirePlannerDate unchanged.
                    nativeWorkspaceGo(page, history, Page.TIRE_PLANNER)
                } else {
                    noticesOpen.value = true
                    // Demo mode opens the panel without fetching. Otherwise the load runs on
                    // scope, so the click returns at once.
                    if (!demo) {
                        scope.launch { loadNotices(api, bearer, branchId, notices) }
                    }
                }
            }
        },
        branchWorkspace.headerLabel,
    )
}

/*
 * Renders the bottom navigation and sends each chosen page through nativeWorkspaceNavigate. That
 * function resets state tied to the target page and then records the move with nativeWorkspaceGo.
 * In demo mode the bar is given demoConfig instead of the loaded config.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import java.time.LocalDate

import kz.torrovel.crm.data.BranchWorkspace
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.MobileConfigResponse

@Composable
internal fun NativeWorkspaceNavigationContent(
    branchWorkspace: BranchWorkspace,
    demo: Boolean,
    tirePlannerFilter: MutableLongState,
    session: LoginResponse?,
    branchId: MutableLongState,
    page: MutableState<Page>,
    config: MutableState<MobileConfigResponse?>,
    tireSettingsOpen: MutableState<Boolean>,
    tireSettingsSection: MutableState<String>,
    tireOnline: MutableState<Boolean>,
    tirePlannerDate: MutableState<String>,
    history: MutableState<List<Page>>,
) {
    ApprovedNavigation(
        page.value,
        branchWorkspace,
        if (demo) demoConfig else config.value,
        Modifier.imePadding(),
        remember(tirePlannerFilter, session, branchId, page) {
            { next: Page ->
                nativeWorkspaceNavigate(next, tirePlannerFilter, session, branchId, page, tireSettingsOpen, tireSettingsSection, tireOnline, tirePlannerDate, history)
            }
        },
    )
}

/** Goes to next as the bottom bar does (HOME's menu too): the menu and the planner open afresh. */
internal fun nativeWorkspaceNavigate(
    next: Page,
    tirePlannerFilter: MutableLongState,
    session: LoginResponse?,
    branchId: MutableLongState,
    page: MutableState<Page>,
    tireSettingsOpen: MutableState<Boolean>,
    tireSettingsSection: MutableState<String>,
    tireOnline: MutableState<Boolean>,
    tirePlannerDate: MutableState<String>,
    history: MutableState<List<Page>>,
) {
    // Going to MENU closes tire settings and clears the chosen section, so the menu opens fresh.
    if (next == Page.MENU) {
        tireSettingsOpen.value = false
        tireSettingsSection.value = ""
    }
    // On the planner, an "owner" role sets the filter to 0, and any other role or a missing
    // session uses the current branch id. For example, role "manager" with branch 7 gives filter
    // 7. The date resets to today in LocalDate's ISO form.
    if (next == Page.TIRE_PLANNER) {
        tireOnline.value = false
        val role = session?.user?.role
        tirePlannerFilter.longValue = if (role == "owner") 0L else branchId.longValue
        tirePlannerDate.value = LocalDate.now().toString()
    }
    // The move itself happens for every page, including pages that have no reset.
    nativeWorkspaceGo(page, history, next)
}

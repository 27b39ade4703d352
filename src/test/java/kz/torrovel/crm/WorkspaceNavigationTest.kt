/*
 * Checks which tab keys WorkspaceNavigation.keys returns, in order, for a branch kind code, a set
 * of capability strings, a feature map, an optional module set and a configured flag. Each case
 * first builds the workspace with workspace(code, modules) and then asks for its keys, so both
 * calls see the same modules.
 */
package kz.torrovel.crm

import kz.torrovel.crm.data.BranchWorkspace
import kz.torrovel.crm.data.WorkspaceNavigation
import org.junit.Assert.assertEquals
import org.junit.Test

/** Which tabs a branch shows: its kind, the user's capabilities, the tire feature and the organization's modules. */
class WorkspaceNavigationTest {
    /**
     * These are the capabilities an owner holds here; cases that pass a smaller set show which
     * tabs each capability unlocks.
     */
    private val owner = setOf("reports", "operations", "tire_storage", "customers", "vehicles_manage", "service_regulations", "erp_manage")

    /**
     * By default this is an owner of a configured branch with no feature overrides, and modules is
     * passed both to workspace() and to keys().
     */
    private fun keys(code: String?, capabilities: Set<String> = owner, features: Map<String, Boolean> = emptyMap(),
                     modules: Set<String>? = null, configured: Boolean = true) =
        WorkspaceNavigation.keys(WorkspaceNavigation.workspace(code, modules), capabilities, features, modules, configured)

    @Test fun tabsFollowTheBranchKind() {
        assertEquals(listOf("HOME", "CLIENTS", "ANALYTICS", "VEHICLES", "REGULATIONS", "MENU"), keys("carwash"))
        // A missing kind code gives the same tabs as carwash.
        assertEquals(listOf("HOME", "CLIENTS", "ANALYTICS", "VEHICLES", "REGULATIONS", "MENU"), keys(null))
        assertEquals(listOf("HOME", "DETAILING", "CLIENTS", "ANALYTICS", "VEHICLES", "MENU"), keys("detailing"))
        // The code " Tires " still maps to the tire workspace, so surrounding spaces and letter
        // case are expected not to matter.
        assertEquals(listOf("HOME", "TIRE_PLANNER", "TIRES", "TIRE_STORAGE", "CLIENTS", "MENU"), keys(" Tires "))
        assertEquals(listOf("HOME", "ERP_PRODUCTION", "ERP_STOCK", "ERP_FINANCE", "MENU"), keys("production"))
        // A kind with no tabs of its own, such as oil, keeps only HOME, CLIENTS and MENU.
        assertEquals(listOf("HOME", "CLIENTS", "MENU"), keys("oil"))
    }

    @Test fun capabilitiesHideTabs() {
        assertEquals(listOf("HOME", "MENU"), keys("carwash", setOf("operations")))
        assertEquals(listOf("HOME", "TIRE_PLANNER", "TIRES", "TIRE_STORAGE", "MENU"), keys("tires", setOf("operations", "tire_storage")))
        assertEquals(listOf("HOME", "VEHICLES", "MENU"), keys("carwash", setOf("vehicles_manage")))
        // With reports and operations only, production shows none of its ERP tabs.
        assertEquals(listOf("HOME", "MENU"), keys("production", setOf("reports", "operations")))
    }

    @Test fun tireServiceTurnedOffHidesOnlyTireWork() {
        // Turning tire_service off drops TIRE_PLANNER and TIRES, while TIRE_STORAGE and CLIENTS
        // remain.
        assertEquals(listOf("HOME", "TIRE_STORAGE", "CLIENTS", "MENU"), keys("tires", features = mapOf("tire_service" to false)))
        // An explicit true gives the same tabs as leaving the feature out.
        assertEquals(keys("tires"), keys("tires", features = mapOf("tire_service" to true)))
    }

    @Test fun modulesRestrictTheWorkspace() {
        assertEquals(listOf("HOME", "CLIENTS", "MENU"), keys("tires", modules = setOf("carwash")))
        // Here TIRES is passed directly instead of being derived by workspace(code, modules), and
        // only HOME and MENU remain.
        assertEquals(listOf("HOME", "MENU"), WorkspaceNavigation.keys(BranchWorkspace.TIRES, owner, emptyMap(), setOf("carwash"), true))
        // The erp module leaves production's tabs unchanged.
        assertEquals(keys("production"), keys("production", modules = setOf("erp")))
    }

    @Test fun anUnconfiguredBranchShowsOnlyHomeAndMenu() {
        assertEquals(listOf("HOME", "MENU"), keys("carwash", configured = false))
    }
}

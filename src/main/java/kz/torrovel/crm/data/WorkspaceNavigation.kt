/*
 * Picks a branch workspace and the navigation keys shown for it. workspace maps a unit code to a
 * workspace and falls back to GENERAL when that workspace's module is not enabled. keys filters
 * that workspace's keys by capabilities and features.
 */
package kz.torrovel.crm.data

object WorkspaceNavigation {
    fun workspace(
        code: String?,
        modules: Set<String>?
    ): BranchWorkspace {
        val workspace = BranchWorkspace.fromUnitCode(code)
        val module = when (workspace) {
            BranchWorkspace.CAR_WASH -> "carwash"
            BranchWorkspace.DETAILING -> "detailing"
            BranchWorkspace.TIRES -> "tires"
            BranchWorkspace.PRODUCTION -> "erp"
            BranchWorkspace.GENERAL -> null
        }
        // A null module set means no restriction. For example, a code resolving to TIRES with
        // modules {"carwash"} yields GENERAL, but with null modules it stays TIRES.
        return if (module == null || modules == null || modules.contains(module)) workspace else BranchWorkspace.GENERAL
    }
    fun keys(
        workspace: BranchWorkspace,
        capabilities: Set<String>,
        features: Map<String, Boolean>,
        modules: Set<String>?,
        configured: Boolean
    ): List<String> {
        // An unconfigured setup gets only the two fixed entries, whatever its capabilities.
        if (!configured) return listOf("HOME", "MENU")
        val module = when (workspace) {
            BranchWorkspace.CAR_WASH -> "carwash"
            BranchWorkspace.DETAILING -> "detailing"
            BranchWorkspace.TIRES -> "tires"
            BranchWorkspace.PRODUCTION -> "erp"
            BranchWorkspace.GENERAL -> null
        }
        // This repeats the module check from workspace(), so a disabled module also collapses the
        // list to HOME and MENU.
        if (module != null && modules != null && !modules.contains(module)) return listOf("HOME", "MENU")
        // Order follows navigationKeys, and unknown keys are dropped. A missing tire_service entry
        // counts as enabled, since only an explicit false hides the tire keys.
        return workspace.navigationKeys().filter { key ->
            when (key) {
                "HOME" -> true
                "ANALYTICS" -> capabilities.contains("reports")
                "TIRES", "TIRE_PLANNER" -> capabilities.contains("operations") && (features["tire_service"] != false)
                "TIRE_STORAGE" -> capabilities.contains("tire_storage")
                "DETAILING" -> capabilities.contains("operations")
                "CLIENTS" -> capabilities.contains("customers")
                "VEHICLES" -> capabilities.contains("vehicles_manage") || capabilities.contains("customers")
                "REGULATIONS" -> capabilities.contains("service_regulations")
                "ERP_STOCK", "ERP_PRODUCTION", "ERP_FINANCE" -> capabilities.contains("erp_manage")
                "MENU" -> true
                else -> false
            }
        }
    }
}

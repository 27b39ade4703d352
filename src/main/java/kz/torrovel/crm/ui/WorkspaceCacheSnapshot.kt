/*
 * Bundles one set of workspace data: catalog, admin, dashboard and config may be null when absent,
 * the bay and order lists may be empty, and the draft is never null.
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.AdminDataResponse
import kz.torrovel.crm.data.DashboardStats
import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WorkspaceItem

internal data class WorkspaceCacheSnapshot(
    val catalog: RequestFormResponse?,
    val admin: AdminDataResponse?,
    val bays: List<WorkspaceItem>,
    val orders: List<WorkspaceItem>,
    val dashboard: DashboardStats?,
    val config: MobileConfigResponse?,
    val draft: NativeDraft,
)

package kz.torrovel.crm.ui

import kz.torrovel.crm.data.DashboardResponse
import kz.torrovel.crm.data.NativeCache

internal fun cacheDashboard(cache: NativeCache, response: DashboardResponse) {
    // Only the stats are cached; the rest of the dashboard response is dropped, and so is a reply
    // without stats.
    response.stats?.let { cache.put("dashboard", it) }
}

/*
 * Dashboard reply with an ok flag, nullable branch and stats, and an error defaulting to null.
 */
package kz.torrovel.crm.data

data class DashboardResponse(val ok: Boolean, val branch: ApiBranch?, val stats: DashboardStats?, val error: String? = null)

/*
 * Holds the in-bays, waiting and ready counts shown on a dashboard.
 */
package kz.torrovel.crm.data

data class Dashboard(val inBays: Int, val waiting: Int, val ready: Int)

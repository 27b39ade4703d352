/*
 * Marks completed items as private debt when they are unpaid and tied to no company by payment
 * method or id.
 */
package kz.torrovel.crm.data

fun isPrivateParkingDebt(item: WorkspaceItem): Boolean =
    item.status == "completed" &&
        item.paymentStatus !in setOf("paid", "company_due") &&
        item.paymentMethod != "company" &&
        item.companyId <= 0L

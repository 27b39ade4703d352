/*
 * Enumerates the ERP screen sections, from overview through payroll, as constants.
 */
package kz.torrovel.crm.ui

enum class ErpSection {
    OVERVIEW, ITEMS, RECIPES, PRODUCTION, STOCK, PRODUCTION_REPORT, SALES, ACCOUNTS, FINANCE, PAYROLL
}

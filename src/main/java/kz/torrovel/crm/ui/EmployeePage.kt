package kz.torrovel.crm.ui

/**
 * Declaration order sets the ordinals, so reordering changes any ordinal-based value.
 */
private enum class EmployeePage { TODAY, WORK, INCOME, HISTORY, PROFILE }

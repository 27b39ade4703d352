/*
 * Maps a branch's unit code to a workspace kind, which supplies a header label and the ordered
 * navigation keys shown for that workspace.
 */
package kz.torrovel.crm.data

import java.util.Locale

enum class BranchWorkspace(val headerLabel: String) {
    CAR_WASH("Автомойка"),
    DETAILING("Детейлинг"),
    TIRES("Шиномонтаж"),
    PRODUCTION("Производство"),
    GENERAL("Кабинет");

    fun navigationKeys(): List<String> = when (this) {
        GENERAL -> listOf("HOME", "CLIENTS", "MENU")
        CAR_WASH -> listOf("HOME", "CLIENTS", "ANALYTICS", "VEHICLES", "REGULATIONS", "MENU")
        DETAILING -> listOf("HOME", "DETAILING", "CLIENTS", "ANALYTICS", "VEHICLES", "MENU")
        TIRES -> listOf("HOME", "TIRE_PLANNER", "TIRES", "TIRE_STORAGE", "CLIENTS", "MENU")
        PRODUCTION -> listOf("HOME", "ERP_PRODUCTION", "ERP_STOCK", "ERP_FINANCE", "MENU")
    }

    companion object {
        /**
         * The code is trimmed and lowercased with the root locale, so " Tires " gives TIRES; null,
         * empty or blank falls back to CAR_WASH, and any other unknown code gives GENERAL.
         */
        fun fromUnitCode(code: String?): BranchWorkspace = when (code?.trim()?.lowercase(Locale.ROOT)) {
            "carwash", null, "" -> CAR_WASH
            "detailing" -> DETAILING
            "tires" -> TIRES
            "production" -> PRODUCTION
            else -> GENERAL
        }

        /**
         * Returns a new list in the same order as the input, with no reordering.
         */
        fun ordered(branches: List<ApiBranch>): List<ApiBranch> = branches.toList()
    }
}

package kz.torrovel.crm.data

import com.google.gson.JsonObject

/**
 * Pure helpers that translate selected tire/rim work into the backend's employee assignment
 * and quantity-override payload.
 */
object NativeTireAssignments {
    fun individualQuantity(form: JsonObject, id: String): Boolean {
        val code = NativeTireRules.meta(form, id)?.get("work_code")?.asString.orEmpty()
        return code.startsWith("custom_") || code.startsWith("extra_")
    }

    fun quantity(form: JsonObject, id: String, wheels: Int, overrides: Map<String, Int>): Int? {
        // Only works whose code starts with custom_ or extra_ accept an override; a missing
        // override falls back to the wheel count.
        val quantity = if (individualQuantity(form, id)) overrides[id] ?: wheels else wheels
        // A quantity outside 1..wheels, such as 0 or 5 on four wheels, gives null and is not
        // clamped.
        return quantity.takeIf { it in 1..wheels }
    }

    fun fields(
        ids: List<String>,
        assignments: Map<String, String>,
        eligible: Set<String>,
    ): Map<String, String>? {
        // Empty or duplicated ids reject the whole payload.
        if (ids.isEmpty() || ids.distinct().size != ids.size) return null
        // Every id needs a non-blank employee from the eligible set.
        if (ids.any { assignments[it] !in eligible || assignments[it].isNullOrBlank() }) return null
        return buildMap {
            put("service_assignments_enabled", "1")
            ids.forEach { put("service_employee_ids[$it]", assignments.getValue(it)) }
        }
    }

    /**
     * Emits only opt-in quantity overrides; returns null when any selected work has no valid
     * quantity for the given wheel count.
     */
    fun quantityFields(
        form: JsonObject,
        ids: List<String>,
        wheels: Int,
        overrides: Map<String, Int>,
    ): Map<String, String>? {
        if (wheels !in 1..6) return null
        return buildMap {
            // One invalid quantity returns null for the whole map.
            ids.forEach { id ->
                val quantity = quantity(form, id, wheels, overrides) ?: return null
                // Only explicit overrides are sent.
                if (individualQuantity(form, id) && id in overrides) {
                    put("service_quantities[$id]", quantity.toString())
                }
            }
        }
    }
}

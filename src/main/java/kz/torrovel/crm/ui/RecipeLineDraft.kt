/*
 * Holds one recipe line's fields, with quantity and waste kept as text.
 */
package kz.torrovel.crm.ui

data class RecipeLineDraft(
    val itemId: String,
    val name: String,
    val unit: String,
    val quantity: String,
    val wastePercent: String
)

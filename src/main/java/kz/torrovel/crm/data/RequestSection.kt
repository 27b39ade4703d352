/*
 * Holds one form section's id, title and subtitle, each defaulting to empty.
 */
package kz.torrovel.crm.data

data class RequestSection(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
)

/*
 * Holds a navigation entry's id, label, icon and screen strings, each defaulting to empty.
 */
package kz.torrovel.crm.data

data class ServerNav(
    val id: String = "",
    val label: String = "",
    val icon: String = "",
    val screen: String = ""
)

/*
 * Holds an action entry's id, title, subtitle, kind and action, all defaulting to empty strings.
 */
package kz.torrovel.crm.data

data class ServerHomeAction(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val kind: String = "",
    val action: String = ""
)

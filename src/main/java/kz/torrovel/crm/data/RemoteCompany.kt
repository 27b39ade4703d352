/*
 * Holds a company's numeric id, display name and brand key.
 */
package kz.torrovel.crm.data

data class RemoteCompany(
    val id: Long,
    val name: String,
    val brandKey: String,
)

/*
 * User record holding an id, a name and a role string.
 */
package kz.torrovel.crm.data

data class ApiUser(
    val id: Long,
    val name: String,
    val role: String
)

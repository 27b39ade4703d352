/*
 * Pairs a make's numeric id with its name, defaulting to 0 and empty.
 */
package kz.torrovel.crm.data

data class RequestMake(
    val id: Long = 0,
    val name: String = "",
)

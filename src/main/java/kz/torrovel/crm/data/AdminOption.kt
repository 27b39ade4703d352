/*
 * Admin option record; availability is stored as an Int, defaulting to 1.
 */
package kz.torrovel.crm.data

data class AdminOption(
    val id: Long = 0,
    val name: String = "",
    val available: Int = 1
)

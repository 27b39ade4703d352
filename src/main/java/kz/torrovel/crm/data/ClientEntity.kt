package kz.torrovel.crm.data

/**
 * Only id and phone are required; updatedAt defaults to 0.
 */
data class ClientEntity(
    val id: String,
    val phone: String,
    val name: String = "",
    val updatedAt: Long = 0,
)

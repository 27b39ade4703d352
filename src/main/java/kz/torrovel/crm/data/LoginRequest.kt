/*
 * Carries organization, login and password for a credential login request.
 */
package kz.torrovel.crm.data

data class LoginRequest(
    val organization: String,
    val login: String,
    val password: String
)

/*
 * Carries an identifier, password and locale for an identity login request.
 */
package kz.torrovel.crm.data

data class IdentityLoginRequest(val identifier: String, val password: String, val locale: String)

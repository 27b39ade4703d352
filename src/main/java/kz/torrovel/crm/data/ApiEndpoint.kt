/*
 * Single constant holding the mobile API base URL, which ends in a slash.
 */
package kz.torrovel.crm.data

object ApiEndpoint {
    const val BASE_URL = "https://crm.example/api/mobile/v1/"
}

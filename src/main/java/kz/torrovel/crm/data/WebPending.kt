/*
 * Pairs a form string with an id and a numeric branch value.
 */
package kz.torrovel.crm.data

data class WebPending(
    val id: String,
    val branch: Long,
    val form: String
)

/*
 * Immutable order record; callers that omit status get "waiting" and omitted bay gets 0.
 */
package kz.torrovel.crm.data

data class DemoOrder(
    val id: Long,
    val plate: String,
    val vehicle: String,
    val customer: String,
    val services: String,
    val amount: Int,
    val status: String = "waiting",
    val bay: Long = 0L,
    val worker: String = "",
    val method: String = "",
)

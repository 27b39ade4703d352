/*
 * Holds one owner and branch's states, error texts and results, keyed by id.
 */
package kz.torrovel.crm.data

data class WebOutboxSnapshot(
    val states: Map<String, String>,
    val errors: Map<String, String>,
    val results: Map<String, Map<String, String>>
)

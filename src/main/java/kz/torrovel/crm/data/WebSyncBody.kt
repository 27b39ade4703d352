/*
 * Wraps a single form string in a data class with value equality.
 */
package kz.torrovel.crm.data

data class WebSyncBody(val form: String)

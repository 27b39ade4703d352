/*
 * Groups a screen name, query parameters, a title and an optional download filename.
 */
package kz.torrovel.crm.ui

data class PrivateMedia(
    val screen: String,
    val query: Map<String, String>,
    val title: String,
    val downloadName: String? = null,
)

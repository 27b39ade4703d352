/*
 * Holds the bytes of a logo together with their MIME type and file extension.
 */
package kz.torrovel.crm.ui

data class PreparedLogo(
    val bytes: ByteArray,
    val mime: String,
    val extension: String,
)

/*
 * Holds the normalized phone number and ready message that CompletionWhatsApp.create returns.
 */
package kz.torrovel.crm.ui

internal data class CompletionWhatsAppNotice(val phone: String, val message: String)

/*
 * Carries the normalized phone and the finished WhatsApp message text.
 */
package kz.torrovel.crm.ui

data class QueueWhatsAppNotice(
    val phone: String,
    val message: String
)

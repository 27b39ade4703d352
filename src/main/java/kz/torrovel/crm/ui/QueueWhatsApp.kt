/*
 * Builds a WhatsApp notice telling a customer their car wash turn has come. The phone goes through
 * CompletionWhatsApp.normalizePhone, while name, car and bay fall back to generic wording when
 * blank.
 */
package kz.torrovel.crm.ui

object QueueWhatsApp {
    fun create(
        phone: String,
        customer: String,
        vehicle: String,
        plate: String,
        bayName: String
    ): QueueWhatsAppNotice? {
        // A phone that cannot be normalized yields no notice at all.
        val normalizedPhone = CompletionWhatsApp.normalizePhone(phone) ?: return null
        val customerName = customer.trim().takeUnless { it.isBlank() || it.equals("Без имени", true) }
        val greeting = customerName?.let { "Здравствуйте, $it!" } ?: "Здравствуйте!"
        val car = listOf(vehicle.trim(), plate.trim())
            .filter(String::isNotBlank)
            .joinToString(" · ")
            .let { if (it.isBlank()) "Ваш автомобиль" else "Автомобиль $it" }
        return QueueWhatsAppNotice(
            phone = normalizedPhone,
            message = "$greeting Ваша очередь на автомойке подошла. $car может заезжать в ${bayLabel(bayName)}. Ждём вас!"
        )
    }

    fun bayLabel(raw: String): String {
        val trimmed = raw.trim()
        val number = Regex("\\d+").find(trimmed)?.value
        return when {
            // The first digit run wins, so "Бокс 3" becomes "бокс №3".
            number != null -> "бокс №$number"
            trimmed.isNotBlank() -> trimmed.lowercase()
            else -> "выбранный бокс"
        }
    }
}

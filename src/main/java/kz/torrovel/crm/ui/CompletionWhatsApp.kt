/*
 * Builds a WhatsApp notice that a car wash is finished. It normalizes the phone number first and
 * returns null if the number is unusable. It then adds the customer name and car description to
 * the message only when they are present.
 */
package kz.torrovel.crm.ui

internal object CompletionWhatsApp {
    fun create(phone: String, customer: String, vehicle: String, plate: String): CompletionWhatsAppNotice? {
        val normalizedPhone = normalizePhone(phone) ?: return null
        // The placeholder "Без имени" counts as no name, so the greeting stays generic.
        val cleanCustomer = customer.trim().takeUnless { it.isBlank() || it.equals("Без имени", ignoreCase = true) }
        // Blank parts are dropped so that a plate-only car reads "A123BC", not " · A123BC".
        val car = listOf(vehicle.trim(), plate.trim())
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .takeIf { it.isNotBlank() }

        val greeting = cleanCustomer?.let { "Здравствуйте, $it!" } ?: "Здравствуйте!"
        val carText = car?.let { "Ваш автомобиль $it готов." } ?: "Ваш автомобиль готов."
        val message = "$greeting $carText Мойка завершена — можете забрать автомобиль. " +
            "Спасибо, что выбрали нас!"
        return CompletionWhatsAppNotice(normalizedPhone, message)
    }

    // Keeps digits only and turns local numbers into the "7" country prefix form.
    fun normalizePhone(raw: String): String? {
        var digits = raw.filter { it.isDigit() }
        // A 10-digit local number such as 7011234567 becomes 77011234567.
        if (digits.length == 10) digits = "7$digits"
        // An 11-digit number with the 8 prefix, such as 87011234567, also becomes 77011234567.
        if (digits.length == 11 && digits.startsWith('8')) digits = "7${digits.drop(1)}"
        // Numbers outside 8 to 15 digits give null, so create sends nothing.
        return digits.takeIf { it.length in 8..15 }
    }
}

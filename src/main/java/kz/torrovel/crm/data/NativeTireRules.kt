/*
 * Validates and normalizes tire-service order input: vehicle plates, phone numbers, service
 * selections against optional price metadata, and payment splits. Plates and phones are normalized
 * first (normalizePlate, phoneDigits), and the checks then run on the normalized text. Service
 * rules read the form's "price_metadata" object, and when it is absent or empty they fall back to
 * permissive defaults. Money is compared as Long hundredths. Error functions return a Russian
 * message, or null when the input is acceptable.
 */
package kz.torrovel.crm.data

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode

object NativeTireRules {
    val groups = listOf("passenger" to "Легковые", "suv" to "Джипы / внедорожники", "crossover" to "Кроссоверы / минивэны", "commercial" to "Газель / Спринтер")
    /**
     * Only the first element of each pair is used by plateError, as the set of accepted format
     * keys.
     */
    val formats = listOf("kz_new" to "Казахстан - новый образец", "kz_old" to "Казахстан - старый образец", "foreign" to "Иностранный номер", "none" to "Без номера")
    // Cyrillic letters that look like Latin ones on plates
    private val letters = mapOf('А' to 'A', 'В' to 'B', 'Е' to 'E', 'К' to 'K', 'М' to 'M', 'Н' to 'H', 'О' to 'O', 'Р' to 'P', 'С' to 'C', 'Т' to 'T', 'У' to 'Y', 'Х' to 'X')
    // Country code, dial code, allowed length of the national number
    private val phones = listOf(
        Triple("KZ", "7", 10..10), Triple("KG", "996", 9..9), Triple("UZ", "998", 9..9), Triple("TJ", "992", 9..9),
        Triple("AZ", "994", 9..9), Triple("GE", "995", 9..9), Triple("AM", "374", 8..8), Triple("BY", "375", 9..9),
        Triple("UA", "380", 9..9), Triple("MD", "373", 8..8), Triple("CN", "86", 11..11), Triple("TR", "90", 10..10),
        Triple("AE", "971", 9..9), Triple("US", "1", 10..10), Triple("GB", "44", 10..10), Triple("DE", "49", 10..11),
        Triple("FR", "33", 9..9), Triple("IT", "39", 9..10), Triple("ES", "34", 9..9), Triple("PL", "48", 9..9),
        Triple("NL", "31", 9..9), Triple("IN", "91", 10..10), Triple("JP", "81", 10..10), Triple("KR", "82", 9..10)
    )

    fun normalizePlate(raw: String, format: String): String {
        // Cyrillic look-alikes are mapped to Latin for every non-foreign format so that the
        // regexes in standardPlate can match; foreign plates keep their characters as typed.
        val mapped = raw.trim().uppercase().map { if (format == "foreign") it else letters[it] ?: it }.joinToString("")
        // Whitespace and the hyphen and dash variants are removed, so " 123 авс-02" with kz_new
        // becomes "123ABC02".
        return mapped.filterNot { it.isWhitespace() || it in "-‐‑‒–—" }
    }
    /**
     * kz_new is three digits other than 000, then two or three letters, then a region from 01 to
     * 20; kz_old starts with one letter. Other formats never count as standard.
     */
    fun standardPlate(format: String, value: String): Boolean = when (format) {
        "kz_new" -> Regex("^(?!000)[0-9]{3}[A-Z]{2,3}(?:0[1-9]|1[0-9]|20)$").matches(normalizePlate(value, format))
        "kz_old" -> Regex("^[A-Z](?!000)[0-9]{3}[A-Z]{2,3}$").matches(normalizePlate(value, format))
        else -> false
    }
    fun plateError(format: String, raw: String, country: String, review: Boolean): String? {
        if (format !in formats.map { it.first }) return "Выберите формат госномера."
        if (format == "none") return null
        val value = normalizePlate(raw, format)
        // Non-foreign plates also reach standardPlate, so the letters-and-digits check here is
        // only the first gate.
        if (value.length !in 2..20 || value.any { !it.isLetterOrDigit() }) return "Введите от 2 до 20 букв и цифр."
        if (format == "foreign") {
            // The country must be 2 to 60 letters, spaces or hyphens, and must not be "KZ" in any
            // case.
            val c = country.trim(); return if (c.length !in 2..60 || c.equals("KZ", true) || c.any { !it.isLetter() && !it.isWhitespace() && it != '-' }) "Укажите страну регистрации автомобиля." else null
        }
        // A well-formed plate that fails the pattern passes only when review is set.
        if (!standardPlate(format, value) && !review) return "Проверьте номер или отметьте отправку администратору на проверку."
        return null
    }
    /**
     * Six wheels are allowed only for the commercial group when price metadata is present; every
     * other case allows four.
     */
    fun maxWheels(group: String, metadata: Boolean) = if (metadata && group == "commercial") 6 else 4
    // Drops the "00" international prefix and turns a local 8XXXXXXXXXX number into 7XXXXXXXXXX
    fun phoneDigits(raw: String) = raw.filter { it.isDigit() }.removePrefix("00").let { if (it.length == 11 && it.startsWith('8')) "7${it.drop(1)}" else it }
    /**
     * When several dial codes prefix the digits, the longest one wins.
     */
    fun phoneCountry(raw: String): String? {
        val digits = phoneDigits(raw)
        return phones.filter { digits.startsWith(it.second) }.maxByOrNull { it.second.length }?.first
    }
    /**
     * An unknown dial code gets 15 minus its length, keeping the whole number at 15 digits at
     * most.
     */
    fun nationalLimit(dialCode: String): Int = phones.firstOrNull { it.second == dialCode }?.third?.last ?: (15 - dialCode.length)
    fun validPhone(raw: String): Boolean {
        val digits = phoneDigits(raw)
        val spec = phones.firstOrNull { it.first == phoneCountry(raw) } ?: return false
        val national = digits.drop(spec.second.length)
        // "8 701 123 45 67" becomes "77011234567", which maps to KZ with national part
        // "7011234567": ten digits, no leading zero, so it is valid.
        return national.length in spec.third && !national.startsWith('0')
    }

    /**
     * A missing, non-object or empty "price_metadata" all yield null, meaning no metadata.
     */
    fun metadata(form: JsonObject): JsonObject? = form.get("price_metadata")?.takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it.size() > 0 }
    fun meta(form: JsonObject, id: String): JsonObject? = metadata(form)?.get(id)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.text(key: String) = this[key]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    fun available(form: JsonObject, service: JsonObject, group: String, rim: Int): Boolean {
        if (metadata(form) == null) return true
        val m = meta(form, service.text("id")) ?: return false
        val from = m.text("rim_from").toIntOrNull() ?: 0
        val to = m.text("rim_to").toIntOrNull() ?: 0
        // Missing or non-numeric rim bounds read as 0, so such a service matches only rim 0.
        return m.text("price_group") == group && rim <= to && from <= rim
    }
    fun selectionError(form: JsonObject, ids: List<String>, group: String, rim: Int, wheels: Int): String? {
        if (ids.isEmpty()) return "Выберите хотя бы одну услугу."
        if (wheels !in 1..maxWheels(group, metadata(form) != null)) return "Проверьте количество колёс."
        if (metadata(form) == null) return null
        // The return inside map exits selectionError at the first id that has no metadata entry.
        val services = ids.map { meta(form, it) ?: return "Услуга больше недоступна. Обновите каталог." }
        if (services.any {
            val from = it.text("rim_from").toIntOrNull() ?: 0
            val to = it.text("rim_to").toIntOrNull() ?: 0
            it.text("price_group") != group || rim !in from..to
        }) return "Услуги должны соответствовать категории и диаметру колёс."
        val work = services.map { it.text("work_code") }.toSet()
        if ("full" in work && work.any { it in setOf("remove", "mount", "balance", "balance_remove") }) return "Полный комплекс уже включает снятие, монтаж и балансировку."
        if ("balance_remove" in work && ("remove" in work || "balance" in work)) return "Балансировка со снятием уже включает снятие и балансировку."
        // At least one main or custom_ work must be present; surcharges alone are rejected.
        if (work.any { it in setOf("full", "remove", "mount", "balance", "balance_remove") || it.startsWith("custom_") }) return null
        return "Доплату нужно добавить к основной работе."
    }

    // Amount in minor units (hundredths), or null when the text is not a valid amount
    fun minor(value: String): Long? = runCatching {
        val clean = value.trim().replace(',', '.')
        if (!clean.matches(Regex("^[0-9]+(?:\\.[0-9]{1,2})?$"))) return null
        // "12,5" becomes "12.5" and then 1250. An overflow in longValueExact throws, and
        // runCatching turns it into null.
        BigDecimal(clean).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
    }.getOrNull()
    fun splitValid(parts: Map<String, String>, total: String, allowed: Set<String>): Boolean {
        val expected = minor(total) ?: return false
        val values = parts.filterValues { it.isNotBlank() }
        // At least two non-blank parts are needed, all from allowed and none named "complex".
        if (values.size < 2 || values.keys.any { it !in allowed || it == "complex" }) return false
        val amounts = values.values.map { minor(it)?.takeIf { v -> v > 0 } ?: return false }
        // The sum must equal the total exactly: "600" plus "400.50" gives 60000 + 40050 = 100050,
        // matching "1000.50". An addExact overflow yields false.
        return runCatching { amounts.fold(0L) { a, b -> Math.addExact(a, b) } == expected }.getOrDefault(false)
    }
    fun storageScope(owner: String, branch: Long): String {
        // The owner must be two positive integers without leading zeros joined by a colon;
        // otherwise require throws IllegalArgumentException.
        require(owner.matches(Regex("[1-9][0-9]*:[1-9][0-9]*")) && branch > 0)
        return "$owner:$branch:tire-storage-v2"
    }
}

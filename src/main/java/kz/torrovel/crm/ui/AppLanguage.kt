/*
 * Defines the interface languages, each with a code and its own name, and maps a stored code back
 * to one of them.
 */
package kz.torrovel.crm.ui

import java.util.Locale

enum class AppLanguage(val code: String, val nativeName: String) {
    RU("ru", "Русский"),
    KK("kk", "Қазақша"),
    EN("en", "English");

    companion object {
        fun from(code: String?): AppLanguage {
            // A null or unknown code falls back to the device locale: "kk" or "kz" gives KK, "en"
            // gives EN, anything else RU.
            return entries.firstOrNull { it.code == code } ?: when (Locale.getDefault().language.lowercase()) {
                "kk", "kz" -> KK
                "en" -> EN
                else -> RU
            }
        }
    }
}

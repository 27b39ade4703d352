package kz.torrovel.crm.recognition

import kz.torrovel.crm.data.NativeTireRules

object KazakhstanPlate {
    /**
     * Accepts the new layout "123 ABC 01" (three digits, 2–3 letters, region 01–20) and the old
     * one "A 777 ELM" (a letter, three digits, 2–3 letters); spaces, dashes, case and Cyrillic
     * look-alike letters do not matter.
     */
    fun isValid(plate: String): Boolean =
        NativeTireRules.standardPlate("kz_new", plate) || NativeTireRules.standardPlate("kz_old", plate)

    /**
     * Upper-cases, maps Cyrillic look-alikes to Latin and keeps only letters and digits, so
     * "а 777 ем" becomes "A777EM".
     */
    fun normalize(text: String): String =
        NativeTireRules.normalizePlate(text, "kz_new").filter(Char::isLetterOrDigit)
}

/*
 * Picks the most likely licence plate from OCR text fragments, and matches those fragments against
 * known make and model names. recognize builds candidate strings (whole texts, single tokens and
 * joins of adjacent tokens), fits each to one or two digit/letter layouts by length, swaps
 * confusable characters and lowers confidence per swap, then keeps the highest-confidence distinct
 * result. Make and model detection compare normalized strings by equality, containment or a
 * one-character difference, with shorter names held to stricter rules.
 */
package kz.torrovel.crm.recognition

object PlateNumberRecognizer {
    /**
     * Used only at positions a layout reserves for digits; a letter missing from this map rejects
     * the layout.
     */
    private val toDigit = mapOf(
        'O' to '0',
        'Q' to '0',
        'D' to '0',
        'I' to '1',
        'L' to '1',
        'T' to '1',
        'Z' to '2',
        'S' to '5',
        'G' to '6',
        'B' to '8'
    )

    /**
     * Used at letter positions; a digit missing here, such as 3, rejects the layout.
     */
    private val toLetter = mapOf(
        '0' to 'O',
        '1' to 'I',
        '2' to 'Z',
        '5' to 'S',
        '8' to 'B'
    )

    fun recognize(texts: List<String>): PlateCandidate? =
        texts.asSequence()
            .flatMap { source ->
                val uppercase = source.uppercase()
                val tokens = uppercase.split(Regex("[^A-ZА-Я0-9]+")).filter(String::isNotBlank)
                // Whole text, single tokens, then up to four adjacent tokens joined into plate-sized strings
                sequence {
                    yield(source)
                    yieldAll(tokens)
                    for (start in tokens.indices) {
                        var joined = ""
                        for (end in start until minOf(tokens.size, start + 4)) {
                            joined += tokens[end]
                            // Raw joined length is checked here, while layout choice later uses
                            // the normalized length.
                            if (joined.length in 6..8) yield(joined)
                            if (joined.length > 8) break
                        }
                    }
                }
            }
            .mapNotNull(::candidate)
            .distinctBy(PlateCandidate::value)
            .maxByOrNull(PlateCandidate::confidence)

    /**
     * Longest makes are tried first, so a longer name beats a shorter one it contains; with no
     * match the result is an empty string.
     */
    fun detectKnownMake(texts: List<String>, makes: List<String>): String {
        val normalizedTexts = texts.map(::lettersAndDigits).filter { it.length >= 3 }
        return makes.asSequence()
            .filter { it.length >= 3 }
            .sortedByDescending { it.length }
            .firstOrNull { make ->
                val normalizedMake = lettersAndDigits(make)
                // Three- and four-character makes need an exact match; five or more also allow
                // containment or one differing character.
                normalizedMake.length >= 3 && normalizedTexts.any { source ->
                    source == normalizedMake ||
                        normalizedMake.length >= 5 && source.contains(normalizedMake) ||
                        normalizedMake.length >= 5 && source.length == normalizedMake.length && source.differsByAtMostOne(normalizedMake)
                }
            }.orEmpty()
    }

    /**
     * Returns null when no model matches or when several distinct make/model pairs match, so an
     * ambiguous reading yields nothing.
     */
    fun detectKnownModel(
        texts: List<String>,
        models: List<KnownVehicleName>,
        detectedMake: String = ""
    ): KnownVehicleName? {
        val normalizedTexts = texts.map(::lettersAndDigits).filter { it.length >= 2 }
        return models.asSequence()
            .filter { detectedMake.isBlank() || it.make.equals(detectedMake, ignoreCase = true) }
            .filter { model ->
                val normalizedModel = lettersAndDigits(model.model)
                // Two- and three-character models need an exact match, four or more also allow
                // containment, and five or more allow one differing character.
                normalizedModel.length >= 2 && normalizedTexts.any { source ->
                    source == normalizedModel ||
                        normalizedModel.length >= 4 && source.contains(normalizedModel) ||
                        normalizedModel.length >= 5 && source.length == normalizedModel.length && source.differsByAtMostOne(normalizedModel)
                }
            }
            .distinctBy { lettersAndDigits(it.make) to lettersAndDigits(it.model) }
            .toList()
            .singleOrNull()
    }

    /**
     * Counts differing positions and stops at the second; unequal lengths never match.
     */
    private fun String.differsByAtMostOne(expected: String): Boolean {
        if (length != expected.length) return false
        var mismatches = 0
        indices.forEach { index ->
            if (this[index] != expected[index] && ++mismatches > 1) return false
        }
        return true
    }

    private fun candidate(source: String): PlateCandidate? {
        val value = lettersAndDigits(source)
        val layouts = buildList {
            // Digits at the first three and last two positions, e.g. "123ABC02" gives digits at 0,
            // 1, 2, 6 and 7.
            if (value.length in 7..8) add(value.indices.map { it < 3 || it >= value.length - 2 })
            // Digits at positions 1 to 3; a seven-character value is tried with both layouts.
            if (value.length in 6..7) add(value.indices.map { it in 1..3 })
        }
        return layouts.mapNotNull { convert(value, it) }.maxByOrNull(PlateCandidate::confidence)
    }

    private fun convert(raw: String, expectsDigit: List<Boolean>): PlateCandidate? {
        var corrections = 0
        val normalized = raw.mapIndexed { index, original ->
            val result = if (expectsDigit[index]) {
                if (original.isDigit()) original else toDigit[original]
            } else if (original in 'A'..'Z') {
                original
            } else {
                toLetter[original]
            }
            if (result == null) return null
            if (result != original) corrections++
            result
        }.joinToString("")
        if (!KazakhstanPlate.isValid(normalized)) return null
        // Reject a three-digit prefix combined with a "00" ending
        val hasCommonOcrSpaceScore = normalized.take(3).all(Char::isDigit) && normalized.takeLast(2) == "00"
        if (hasCommonOcrSpaceScore) return null
        // Confidence starts at 0.98 and drops 0.08 per correction, e.g. two corrections give 0.82;
        // from four on it stays at 0.66.
        return PlateCandidate(normalized, (0.98 - corrections * 0.08).coerceAtLeast(0.66))
    }

    private fun lettersAndDigits(source: String): String = KazakhstanPlate.normalize(source)
}

package kz.torrovel.crm.recognition

/**
 * A plate read from OCR text; confidence drops with each character the reader had to correct.
 */
data class PlateCandidate(
    val value: String,
    val confidence: Double,
)

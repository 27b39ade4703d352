package kz.torrovel.crm.recognition

/**
 * What on-device recognition read from a photo; make and model are "" when not found.
 */
data class LocalRecognition(
    val plate: PlateCandidate?,
    val make: String,
    val model: String,
)

package kz.torrovel.crm.recognition

/**
 * A make and model pair from the catalog, matched against OCR text.
 */
data class KnownVehicleName(
    val make: String,
    val model: String,
)

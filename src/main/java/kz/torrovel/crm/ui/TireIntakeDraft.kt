/*
 * Holds one tire-storage intake form as immutable values, mostly plain strings, so an empty draft
 * starts with quantity "4", winter season, tires only and the "kz" plate kind.
 */
package kz.torrovel.crm.ui

import java.time.LocalDate
import java.util.UUID

/**
 * Each new instance draws a fresh random UUID, sets receivedAt to today's ISO date, and sets
 * storageUntil six months later, clamped to the month's last valid day when needed. copy() reuses
 * the current values, so edits keep the same id and dates.
 */
internal data class TireIntakeDraft(
    val customerName: String = "",
    val phone: String = "",
    val plateKind: String = "kz",
    val plate: String = "",
    val plateFormat: String = "kz_new",
    val plateCountry: String = "",
    val nonstandard: Boolean = false,
    val customVehicle: Boolean = false,
    val customMake: String = "",
    val customModel: String = "",
    val iin: String = "",
    val identityDocumentType: String = "identity_card",
    val identityDocumentNumber: String = "",
    val identityIssuedAt: String = "",
    val identityExpiresAt: String = "",
    val identityIssuedBy: String = "",
    val residenceAddress: String = "",
    val identityConsent: Boolean = false,
    val makeId: String = "",
    val modelId: String = "",
    val vehicleTypeId: String = "",
    val season: String = "winter",
    val wheelSetType: String = "tires_only",
    val brand: String = "",
    val tireModel: String = "",
    val tireSizeId: String = "",
    val quantity: String = "4",
    val location: String = "",
    val receivedAt: String = LocalDate.now().toString(),
    val storageUntil: String = LocalDate.now().plusMonths(6).toString(),
    val storagePrice: String = "",
    val estimatedValue: String = "",
    val condition: String = "",
    val notes: String = "",
    val photoPath: String = "",
    val id: String = UUID.randomUUID().toString(),
)

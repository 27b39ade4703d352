/*
 * Captures one vehicle's visit in progress: the client, plate details, chosen services, and
 * employee and quantity maps keyed by service string.
 */
package kz.torrovel.crm.ui

import java.util.UUID

import kz.torrovel.crm.data.NativeDraft

/**
 * Defaults describe a passenger vehicle with four wheels on the live lane; a new random id is made
 * unless one is passed, and copy keeps the existing id.
 */
data class TireDraft(
    val client: NativeDraft = NativeDraft(),
    val group: String = "passenger",
    val plateFormat: String = "",
    val plateCountry: String = "",
    val nonstandard: Boolean = false,
    val customVehicle: Boolean = false,
    val lane: String = "live",
    val appointmentId: Long = 0,
    val size: Int = 0,
    val wheels: Int = 4,
    val services: List<String> = emptyList(),
    val employees: List<String> = emptyList(),
    val serviceEmployees: Map<String, String> = emptyMap(),
    val serviceQuantities: Map<String, Int> = emptyMap(),
    val defaultEmployee: String = "",
    val id: String = UUID.randomUUID().toString()
)

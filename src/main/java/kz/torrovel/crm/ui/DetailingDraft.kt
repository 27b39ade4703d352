/*
 * Holds the form state of a detailing order. Make, model, services and workers are kept as id
 * strings, and each new draft gets a random UUID.
 */
package kz.torrovel.crm.ui

import java.util.UUID

internal data class DetailingDraft(
    val customerName: String = "",
    val phone: String = "",
    val plate: String = "",
    val makeId: String = "",
    val modelId: String = "",
    val serviceIds: List<String> = emptyList(),
    val workerIds: List<String> = emptyList(),
    val notes: String = "",
    val id: String = UUID.randomUUID().toString(),
)

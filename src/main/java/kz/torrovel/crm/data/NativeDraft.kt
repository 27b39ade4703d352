/*
 * Every field of the new-request form has a default, so an empty draft means no phone flag set,
 * kind "kz", zero ids, no services and nothing scheduled.
 */
package kz.torrovel.crm.data

data class NativeDraft(
    val name: String = "",
    val phone: String = "",
    val noPhone: Boolean = true,
    val plate: String = "",
    val kind: String = "kz",
    val make: Long = 0L,
    val model: Long = 0L,
    val type: Long = 0L,
    val services: List<Long> = emptyList(),
    val notes: String = "",
    val customerId: Long = 0L,
    val vehicleId: Long = 0L,
    val makeText: String = "",
    val modelText: String = "",
    val scheduled: Boolean = false,
    val scheduledAt: String = "",
    val reservedBay: Long = 0L,
    val isCompany: Boolean = false,
    val companyId: Long = 0L,
    val companyPhotoPath: String = ""
)

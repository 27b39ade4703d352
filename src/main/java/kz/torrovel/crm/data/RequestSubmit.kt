/*
 * Carries a service request: customer name, plate, make, model and vehicle type ids, selected
 * service ids, and optional phone and notes.
 */
package kz.torrovel.crm.data

/**
 * Scheduling is off by default, with scheduled_at and reserved_bay_id left null unless given.
 */
data class RequestSubmit(
    val customer_name: String,
    val phone: String? = null,
    val plate: String,
    val make_id: Long,
    val model_id: Long,
    val vehicle_type_id: Long,
    val service_ids: List<Long>,
    val notes: String? = null,
    val scheduled_enabled: Boolean = false,
    val scheduled_at: String? = null,
    val reserved_bay_id: Long? = null
)

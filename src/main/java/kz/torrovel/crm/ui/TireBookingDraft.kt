/*
 * Booking form state: a TireDraft on the booking lane, with today's date and a fresh random
 * operation id for each instance built without one.
 */
package kz.torrovel.crm.ui

import java.time.LocalDate
import java.util.UUID

data class TireBookingDraft(
    val vehicle: TireDraft = TireDraft(lane = "booking"),
    val date: String = LocalDate.now().toString(),
    val time: String = "09:00",
    val duration: String = "60",
    val operationId: String = UUID.randomUUID().toString()
)

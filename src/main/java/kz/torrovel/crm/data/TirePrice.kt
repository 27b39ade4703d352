/*
 * Exact decimal amount paired with a duration in whole minutes.
 */
package kz.torrovel.crm.data

import java.math.BigDecimal

data class TirePrice(val amount: BigDecimal, val minutes: Int)

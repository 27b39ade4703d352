/*
 * Quotes tire work for a rim size (12–24) and wheel count (1–6) from the service's per-size
 * wheel_prices entries, scaling the per-four price and minutes; it returns null on bad input.
 */
package kz.torrovel.crm.data

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.ceil

object NativeTirePricing {
    fun quote(service: JsonObject, size: Int, wheels: Int): TirePrice? {
        if (size !in 12..24 || wheels !in 1..6) return null
        val prices = service.getAsJsonObject("wheel_prices") ?: return null
        val raw = prices.get(size.toString())?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val base = NativeLookup.text(raw, "price").toBigDecimalOrNull() ?: return null
        if (base.signum() < 0) return null
        val minutes = NativeLookup.text(raw, "minutes").toIntOrNull() ?: 0
        // Prices and minutes are stored per set of four wheels.
        val price = base.multiply(BigDecimal.valueOf(wheels.toLong()))
            .divide(BigDecimal(4), 2, RoundingMode.HALF_UP)
        // For 30 minutes and 1 wheel, 30/4 = 7.5 rounds up to 8; missing minutes become 0, which
        // is raised to 1.
        val duration = ceil((minutes * wheels) / 4.0).toInt().coerceAtLeast(1)
        return TirePrice(price, duration)
    }
}

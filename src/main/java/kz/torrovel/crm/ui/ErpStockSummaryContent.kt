/*
 * Shows the total stock value from a summary object and the count of items below their minimum
 * stock.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.ErpStockSummaryContent(
    summary: JsonObject,
) {
    run {
        Text("Стоимость остатков", color = erpMuted)
        Text(erpMoney(decimal(summary, "stock_value")), color = erpAccent, fontSize = 25.sp, fontWeight = FontWeight.Black)
        Text(
            "Позиций ниже минимума: ${long(summary, "low_stock")}",
            color = if (long(summary, "low_stock") > 0) erpWarning else erpMuted,
        )
    }
}

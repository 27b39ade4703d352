/*
 * Lays out a totals summary in a column: a bold label, the net weight in kilograms as the
 * headline, the document count with the cancelled weight, and a warning when some releases lack a
 * confirmed weight.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.TotalsPanelContent(
    label: String,
    totals: JsonObject,
) {
    Text(
        text = label,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        text = "${productionNumber(pNumber(totals, "net_kg"))} кг",
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.headlineLarge,
    )
    // The document count is cut to an integer with toInt, so a value such as 12.0 prints as 12.
    Text(
        text = "Учтено выпусков: ${pNumber(totals, "documents").toInt()} · отменено ${
            productionNumber(
                pNumber(
                    totals,
                    "cancelled_kg",
                ),
            )
        } кг",
    )
    // The warning appears only for a positive count, so zero hides it.
    if (pNumber(totals, "unknown_weight") > 0.0) {
        Text(
            text = "Итог неполный: у ${pNumber(totals, "unknown_weight").toInt()} выпусков не подтверждён вес. Укажите его в документе ниже.",
            color = MaterialTheme.colorScheme.error,
        )
    }
}

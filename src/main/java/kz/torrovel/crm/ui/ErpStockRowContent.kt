/*
 * Draws one stock item into the caller's column from a JSON row: the name and an optional SKU
 * beside the balance, a minimum line when stock is low, the stock value, then action buttons.
 * Every button hands the same row to its own callback, and the edit, purchase and inventory
 * buttons appear only when canWrite is true.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.ErpStockRowContent(
    row: JsonObject,
    canWrite: Boolean,
    onPurchase: (JsonObject) -> Unit,
    onInventory: (JsonObject) -> Unit,
    onDetail: (JsonObject) -> Unit,
    onEdit: (JsonObject) -> Unit,
) {
        run {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
                // Weight 1f gives the name column all the width left after the balance text, so a
                // long name is cut off after two lines instead of pushing the balance aside.
                Column(Modifier.weight(1f)) {
                    Text(text(row, "name"), fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // A blank SKU adds no line at all.
                    if (text(row, "sku").isNotBlank()) Text(text(row, "sku"), color = erpMuted, fontSize = 11.sp)
                }
                Text(
                    "${erpNumber(decimal(row, "balance"))} ${text(row, "unit")}",
                    color = if (bool(row, "low_stock")) erpWarning else erpAccent,
                    fontWeight = FontWeight.Black,
                )
            }
            if (bool(row, "low_stock")) {
                Text(
                    "Минимум: ${erpNumber(decimal(row, "min_stock"))} ${text(row, "unit")}",
                    color = erpWarning,
                    fontSize = 12.sp,
                )
            }
            Text("Стоимость: ${erpMoney(decimal(row, "stock_value"))}", color = erpMuted, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                TextButton({ onDetail(row) }, content = NativeErpTextButtonDetailLambda)
                if (canWrite) TextButton({ onEdit(row) }, content = NativeErpTextButtonEditLambda)
            }
            if (canWrite) {
                Button({ onPurchase(row) }, Modifier.fillMaxWidth(), content = NativeErpButtonIncomeLambda)
                // Modifier.align(Alignment.End) is available only because this function extends
                // ColumnScope.
                TextButton({ onInventory(row) }, Modifier.align(Alignment.End), content = NativeErpTextButtonInventoryLambda)
            }
        }
    }

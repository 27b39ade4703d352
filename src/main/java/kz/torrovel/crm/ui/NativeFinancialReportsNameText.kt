/*
 * Shows a JSON record's "name" field, as returned by text, in bold inside a row.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

@Composable
fun RowScope.NativeFinancialReportsNameText(c: JsonObject) {
    Text(text(c, "name"), fontWeight = FontWeight.Bold)
}

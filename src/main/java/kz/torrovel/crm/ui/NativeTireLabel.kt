/*
 * Composable row text that labels one tire JSON object by three of its fields.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
internal fun RowScope.NativeTireLabel(v: JsonObject) {
  // The fields are joined as plate, then " · ", then make and model with a space between them, so
  // "A1", "X" and "Y" give "A1 · X Y".
  Text(text(v, "plate_number") + " · " + text(v, "make_text") + " " + text(v, "model_text"))
}

/*
 * Prints a small muted line with the data timestamp from the root object's updated_at field and a
 * note on who may run operations.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

@Composable
fun LazyItemScope.UpdatedAtNote(root: JsonObject) =
    Text(
        "Данные на ${root.text("updated_at")}. Операции доступны только владельцу и управляющему.",
        color = erpMuted,
        fontSize = 11.sp,
    )

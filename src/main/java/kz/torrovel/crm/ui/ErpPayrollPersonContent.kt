/*
 * Renders one employee entry in the caller's Compose column: full name in bold, role in small
 * muted text, and a full-width accrue button that passes this same person object to onAccrue.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

internal class ErpPayrollPersonContent(
    private val person:JsonObject,
    private val canWrite:Boolean,
    private val onAccrue:(JsonObject)->Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text(person,"full_name"),
            fontWeight = FontWeight.Bold
        )
        Text(
            text(person,"role"),
            color = erpMuted,
            fontSize = 11.sp
        )
        // Without write permission the button is left out entirely rather than shown disabled, so
        // read-only users see only the name and role.
        if (canWrite) Button(
            { onAccrue(person) },
            Modifier.fillMaxWidth()
        ) { Text("Начислить") }
    }
}

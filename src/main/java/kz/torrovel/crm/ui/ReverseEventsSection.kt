/*
 * Lists the report's events and lets an owner pick one for reversal by storing it in reverseEvent,
 * which ReverseSubmitButton later reads.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.ReverseEventsSection(
    r: JsonObject,
    reverseEvent: MutableState<JsonObject?>,
    busy: MutableState<Boolean>,
    pending: MutableState<Boolean>,
) {
    Heading("История платежей и корректировок")
    rows(r, "events").forEach { e ->
        Text(financeMoney(text(e, "amount_minor"), true) + " · " + text(e, "occurred_at"))
        Text(text(e, "comment"))
        // The owner flag is compared as the string "true", and reversal rows get no button.
        // Clicking only selects the event and sends nothing; the button is disabled while busy or
        // pending.
        if (text(r, "owner") == "true" && text(e, "kind") != "reversal") TextButton({ reverseEvent.value = e }, enabled=!busy.value && !pending.value) { Icon(Icons.AutoMirrored.Rounded.Undo, null); Text("Сторно") }
        HorizontalDivider()
    }
}

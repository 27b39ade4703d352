/*
 * Renders one list item for the request form's extra step: a notes field, a scheduling checkbox
 * and, while scheduling is on, a date-time field and a bay picker. Every edit writes a fresh copy
 * of the draft into the MutableState, so the form recomposes. Bay choices come from response.bays.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.RequestFormResponse

@Composable
internal fun LazyItemScope.NativeRequestItem(
    response: RequestFormResponse,
    draft: MutableState<NativeDraft>,
) {
    Panel {
        FormStep(4, "Дополнительно", "Комментарий к заявке")
        OutlinedTextField(
            value = draft.value.notes,
            onValueChange = { draft.value = draft.value.copy(notes = it.take(500)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Комментарий · необязательно") },
            minLines = 2,
            shape = RoundedCornerShape(16.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = draft.value.scheduled,
                onCheckedChange = { draft.value = draft.value.copy(scheduled = it) },
            )
            Text("Записать на конкретное время")
        }
        // Unchecking hides these inputs but leaves scheduledAt and reservedBay in the draft.
        if (draft.value.scheduled) {
            Field(
                "Дата и время · ГГГГ-ММ-ДД ЧЧ:ММ",
                draft.value.scheduledAt ?: "",
                { draft.value = draft.value.copy(scheduledAt = it) },
            )
            // The label falls back to the placeholder when reservedBay matches no bay id. Options
            // are keyed by id strings, which are parsed back with toLong().
            Picker(
                "Бокс",
                response.bays.firstOrNull { it.id == draft.value.reservedBay }?.name ?: "Выберите",
                response.bays.map { it.id.toString() to it.name },
            ) { draft.value = draft.value.copy(reservedBay = it.toLong()) }
        }
    }
}

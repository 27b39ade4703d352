/*
 * Draws the submit button's content: a check icon beside a bold label that switches to a saving
 * message while saving.value is true.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SubmitButtonContent(saving: MutableState<Boolean>) {
    Icon(Icons.Default.Check, null)
    Text(
        if (saving.value) "  Сохраняем…" else "  Создать заявку",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}

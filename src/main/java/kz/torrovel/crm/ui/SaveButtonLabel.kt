/*
 * Button label that shows the in-progress text while saving is true and the check-in text
 * otherwise.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) = Text(
    if (saving.value) "Сохраняем…" else "Заехать"
)

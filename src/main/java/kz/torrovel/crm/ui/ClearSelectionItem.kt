package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Sets the selection to an empty string; remember keeps one click lambda across recompositions.
 */
@Composable
fun LazyItemScope.ClearSelectionItem(selected: MutableState<String>) =
  TextButton(onClick = remember { { selected.value = "" } }, content = ComposableSingletonsNativeClients.lambda1)

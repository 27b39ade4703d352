/*
 * Draws a bold, primary-coloured text button for a lazy list item that, when tapped, writes an
 * empty string into the caller's selection state.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ClearSelectionItem(selected: MutableState<String>) =
  TextButton(onClick = remember { { selected.value = "" } }) {
    Text("← К списку клиентов", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

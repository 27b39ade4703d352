/*
 * Draws a dialog action inside a lazy list item as a full-width text button, with its label in the
 * accent colour at black weight.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.ErpChoiceDialogAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = erpAccent, fontWeight = FontWeight.Black)
    }
}

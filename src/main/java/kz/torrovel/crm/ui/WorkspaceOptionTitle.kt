/*
 * Renders an admin option's name as a large bold heading inside a lazy list item, with 16 dp of
 * space above it.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.torrovel.crm.data.AdminOption

private class WorkspaceOptionTitle(private val option: AdminOption) {
    @Composable
    fun LazyItemScope.Content() {
        // Only option.name is read here, and no other field of the option appears.
        Text(option.name, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
    }
}

/*
 * Draws the top of the statement screen in a lazy list item: a back button that calls onDismiss,
 * the account name read from its JSON "name" field, and a muted subtitle.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

@Composable internal fun LazyItemScope.AccountStatementHeader(onDismiss:()->Unit,account:JsonObject){
 TextButton(onDismiss) { Text("‹ Назад") }
 Text(text(account,"name"), fontSize=24.sp, fontWeight=FontWeight.Black)
 Text("Выписка по счёту", color=statementMuted)
}

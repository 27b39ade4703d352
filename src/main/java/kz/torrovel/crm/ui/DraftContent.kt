/*
 * Renders a card for a draft kept on the phone. The status "rejected" changes both the description
 * line and the button label, and any other status string gets the pending-send wording. Either way
 * the button navigates to Page.SYNC through nativeWorkspaceGo with the page and history states.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kz.torrovel.crm.data.NativeDraft

// Card body for a draft kept on the phone; "rejected" drafts need correction.
@Composable
internal fun ColumnScope.DraftContent(
    draft: NativeDraft,
    status: String,
    pageState: MutableState<Page>,
    historyState: MutableState<List<Page>>,
) {
        // ifBlank also catches whitespace-only plates, not just empty ones.
        Text(draft.plate.ifBlank { "Без номера" }, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(draft.name, color = muted)
        Text(if (status == "rejected") "Требуется исправление заявки" else "Сохранено на телефоне · ожидает отправки", color = muted)
        TextButton(onClick = { nativeWorkspaceGo(pageState, historyState, Page.SYNC) }) { Text(if (status == "rejected") "Проверить заявку" else "Статус отправки") }
}

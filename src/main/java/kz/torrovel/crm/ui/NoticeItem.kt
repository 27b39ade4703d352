/*
 * Renders the current notice text as one lazy-list item, updating whenever noticeState changes.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.NoticeItem(
    noticeState: MutableState<String>,
) {
    Text(
        text = noticeState.value,
    )
}

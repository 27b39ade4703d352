/*
 * Draws the regulations header, the hint and the search box.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.NativeRegulationsQueryField(query: MutableState<String>, error:
MutableState<String>) {
    Heading("Регламент времени")
    Note("Измените время услуги в минутах и нажмите «Сохранить регламент».")
    val query2 = query.value
    // Typing writes the query state directly.
    Field("Поиск услуги...", query2, { query.value = it })
    // The error text shows only when it is not blank.
    if (error.value.isNotBlank())
        Note(error.value)
}

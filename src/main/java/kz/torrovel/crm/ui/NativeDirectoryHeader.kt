/*
 * Header for a searchable directory list. The title and search field are bound to the caller's
 * search state, so typing writes straight into it. A saved-copy notice appears while cacheNotice
 * is true.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.NativeDirectoryHeader(
    workVehicles: Boolean,
    search: MutableState<String>,
    cacheNotice: MutableState<Boolean>,
) {
    Heading(if (workVehicles) "Автомобили" else "Клиенты")
    Field("Поиск", search.value, { search.value = it })
    if (workVehicles) {
        Text("Автомобили из последних загруженных заявок", color = muted)
    }
    if (cacheNotice.value) Text("Показана сохранённая копия", color = muted)
}

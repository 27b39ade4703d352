/*
 * Under a heading, lists each entry of the data's branches as its name and visit count; while data
 * is null, only the heading appears.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

private class NativeClientsVisits(
    private val data: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Heading("Точки посещения")
        data.value?.let { rows(it, "branches") }?.forEach { Text("${text(it, "name")} · ${text(it, "visits")} визитов") }
    }
}

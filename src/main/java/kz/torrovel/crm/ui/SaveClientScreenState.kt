/*
 * Stores a client-screen JSON snapshot in the cache under a key built from the screen's current
 * state values.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

private suspend fun saveClientScreenState(
    cache: NativeCache,
    next: JsonObject,
    selected: MutableState<String>,
    query: MutableState<String>,
    filter: MutableState<String>,
    sort: MutableState<String>
) {
    // The four values are joined with colons, e.g. selected 7, query ab, empty filter, sort name
    // give client-screen:7:ab::name.
    cache.put("client-screen:${selected.value}:${query.value}:${filter.value}:${sort.value}", next)
}

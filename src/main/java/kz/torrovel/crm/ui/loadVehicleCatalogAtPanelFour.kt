/*
 * Loads the vehicle catalog for panel four only when demo is false, passing every other argument
 * unchanged to loadVehicleCatalog. In demo mode it returns at once and leaves all the passed
 * states untouched.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

internal suspend fun loadVehicleCatalogAtPanelFour(
    demo: Boolean,
    api: MobileApi,
    bearer: String,
    branch: Long,
    busy: MutableState<Boolean>,
    query: MutableState<String>,
    make: MutableState<String>,
    result: MutableState<JsonObject?>,
    cache: NativeCache,
    error: MutableState<String>
) {
    if (!demo) {
        loadVehicleCatalog(api, bearer, branch, busy, query, make, result, cache, error)
    }
}

/*
 * Click handler for a make row, usable wherever a plain function value is expected. Invoking it
 * stores the row's "id" in makeState and then, unless demo is true, launches loadVehicleCatalog in
 * the given scope with all the shared states.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

class VehicleRowClick(
    private val row: JsonObject,
    private val scope: CoroutineScope,
    private val makeState: MutableState<String>,
    private val demo: Boolean,
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val busyState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val resultState: MutableState<JsonObject?>,
    private val cache: NativeCache,
    private val errorState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The id is stored before the launch, so the coroutine sees the new make through
        // makeState.
        makeState.value = text(row, "id")
        scope.launch {
            if (!demo) loadVehicleCatalog(
                api,
                bearer,
                branch,
                busyState,
                queryState,
                makeState,
                resultState,
                cache,
                errorState
            )
        }
    }
}

/*
 * A save button that, outside demo mode, sends the vehicle fields with an operation id to the
 * "vehicles" save call. On success it clears kindState and reloads the catalog into the shared
 * states. Any failure goes to saveErrorState.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

private class NativeVehicleSaveButton(
    private val demo: Boolean,
    private val saveErrorState: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val fields: Map<String, String>,
    private val operation: String,
    private val resultState: MutableState<JsonObject?>,
    private val cache: NativeCache,
    private val savingState: MutableState<Boolean>,
    private val kindState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val makeState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val nameState: MutableState<String>
) : @Composable () -> Unit {
    /**
     * Enabled only while no save runs and nameState is non-blank, so repeated taps cannot start
     * parallel requests.
     */
    @Composable override fun invoke() {
        TextButton({
            // Demo mode only shows a message; savingState is never set.
            if (demo) {
                saveErrorState.value = "В демонстрационном режиме справочник сервера не изменяется."
                return@TextButton
            }
            savingState.value = true
            scope.launch {
                try {
                    // Adding the pair with Kotlin's map plus replaces any "operation_id" already
                    // in fields.
                    val response = api.nativeSave(bearer, branch, "vehicles", fields + ("operation_id" to operation))
                    // Only an "ok" text of exactly "true" counts as success.
                    if (text(response, "ok") == "true") {
                        kindState.value = ""
                        loadVehicleCatalog(api, bearer, branch, busyState, queryState, makeState, resultState, cache, errorState)
                    } else {
                        saveErrorState.value = text(response, "error")
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than shown as a save error; finally still
                    // resets savingState.
                    throw e
                } catch (e: Exception) {
                    saveErrorState.value = nativeFailure(e)
                } finally {
                    savingState.value = false
                }
            }
        }, enabled = !savingState.value && nameState.value.isNotBlank(), content = { Text(if (savingState.value) "Сохранение…" else "Сохранить") })
    }
}

/*
 * Draws the confirm button for moving a vehicle to another customer. A click launches a coroutine
 * on scope that calls saveClient with a rebind_vehicle request built from vehicle and target, then
 * clears rebindVehicle. The click handler is cached in the composer's remembered slot between
 * recompositions. The button is enabled only while busy is false and target holds non-blank text.
 * The states busy, selected, notice and reload are handed to saveClient rather than written here.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

internal class NativeClients9_2(
    private val scope: CoroutineScope,
    private val operations: Map<Map<String, String>, String>,
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val vehicle: JsonObject,
    private val target: MutableState<String>,
    private val rebindVehicle: MutableState<JsonObject?>,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val reload: MutableIntState,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    public override
    fun invoke(composer: Composer, changed: Int) {
        // The whole body is skipped, reusing the previous output, only when the low two bits of
        // changed equal 2 and the composer reports it may skip.
        if ((changed and 3 == 2) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val traceInProgress = isTraceInProgress()
            if (traceInProgress) {
                // Start and end trace events are recorded only while a system trace is running, so
                // normal runs pay just the two checks.
                traceEventStart(
                    2090634242,
                    changed,
                    -1,
                    "kz.torrovel.crm.ui.NativeClients.<anonymous>.<anonymous> (NativeClients.kt:126)"
                )
            }
            // This group wraps the remembered click handler and must stay paired with
            // endReplaceGroup below, or the composer's slot positions go out of step.
            composer.startReplaceGroup(2003485411)
            // The click handler is only rebuilt when one of its inputs changes.
            val invalid = composer.changedInstance(scope) or composer.changedInstance(operations) or
                composer.changedInstance(api) or composer.changed(bearer) or composer.changed(branch) or
                // target and rebindVehicle are compared as state objects, not by value; target's
                // text is read when the button is clicked, so typing does not rebuild the handler.
                composer.changedInstance(vehicle) or composer.changed(target) or
                composer.changed(rebindVehicle)
            val remembered = composer.rememberedValue()
            val onClick: () -> Unit
            if (invalid || remembered === Composer.Empty) {
                onClick = {
                    scope.launch {
                        saveClient(
                            operations,
                            api,
                            bearer,
                            branch,
                            busy,
                            selected,
                            notice,
                            reload,
                            mapOf(
                                "action" to "rebind_vehicle",
                                "vehicle_id" to vehicle.text("id"),
                                "new_customer_id" to target.value
                            )
                        )
                        // Runs only after saveClient returns; if saveClient throws, rebindVehicle
                        // keeps its vehicle.
                        rebindVehicle.value = null
                    }
                }
                composer.updateRememberedValue(onClick)
            } else {
                onClick = remembered as () -> Unit
            }
            composer.endReplaceGroup()
            // For example, with busy false and target holding only spaces, the button stays
            // disabled because isBlank counts whitespace-only text as blank.
            TextButton(
                onClick,
                null,
                busy.value.not() &&
                    target.value.isBlank().not(),
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NativeClientsKt`.`lambda-23`,
                composer,
                805306368,
                506
            )
            val traceInProgress2 = isTraceInProgress()
            if (traceInProgress2) {
                traceEventEnd()
            }
        }
    }
}

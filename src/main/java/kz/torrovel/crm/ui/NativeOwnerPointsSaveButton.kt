package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

/**
 * Content of the save button on the owner point form. It holds the form's state holders so the
 * click handler reads their current values when pressed, not the values at composition time.
 */
internal class NativeOwnerPointsSaveButton(
    private val scope: CoroutineScope,
    private val operationIds: MutableMap<Map<String, String>, String>,
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val dataState: MutableState<JsonObject?>,
    private val item: JsonObject,
    private val unitState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val activeState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val editPointState: MutableState<JsonObject?>,
) : (Composer, Int) -> Unit {
    override operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // If the low two bits of changed equal 2, no input changed. If the composer also allows
        // skipping, the button keeps its previous output.
        if ((changed and 0x3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1665519875,
                changed,
                -1,
                "kz.torrovel.crm.ui.NativeOwnerPoints.<anonymous>.<anonymous> (NativeOwnerPoints.kt:38)",
            )
        }
        val content = `ComposableSingletons$NativeOwnerPointsKt`.lambda_8
        composer.startReplaceGroup(1884324075)
        // The remembered click lambda is rebuilt only when one of the inputs checked here differs
        // from the last composition.
        var changedInstance = composer.changedInstance(scope) or composer.changedInstance(operationIds)
        var apiChanged = composer.changedInstance(api)
        var z = changedInstance or apiChanged or composer.changed(bearer)
        z = z or composer.changed(branch)
        z = z or composer.changed(dataState)
        z = z or composer.changedInstance(item)
        z = z or composer.changed(unitState)
        z = z or composer.changed(nameState)
        z = z or composer.changed(addressState)
        z = z or composer.changed(phoneState)
        z = z or composer.changed(activeState)
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing has been remembered yet, so the first composition always
        // creates the lambda.
        if (z || remembered === Composer.Empty) {
            val save: () -> Unit = {
                launchSave(
                    scope = scope,
                    item = item,
                    unitState = unitState,
                    nameState = nameState,
                    addressState = addressState,
                    phoneState = phoneState,
                    activeState = activeState,
                    operationIds = operationIds,
                    api = api,
                    bearer = bearer,
                    branch = branch,
                    busyState = busyState,
                    dataState = dataState,
                    messageState = messageState,
                    editPointState = editPointState,
                )
            }
            composer.updateRememberedValue(save)
            remembered = save
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        // This group wraps only the remembered lambda and must be closed before the button is
        // emitted.
        composer.endReplaceGroup()
        // Save is blocked while a save is running and until unit, name and address are non-blank.
        // Phone may stay empty, and the active flag is not checked.
        val enabled = !busyState.value &&
            unitState.value.isNotBlank() &&
            nameState.value.isNotBlank() &&
            addressState.value.isNotBlank()
        TextButton(
            onClick = onClick,
            enabled = enabled,
            content = content,
            composer = composer,
            changed = 805306368,
            changed1 = 506,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    companion object {
        /**
         * Starts the save as a coroutine in scope and returns at once. The actual work is done by
         * NativeOwnerPointsSaveBlock.
         */
        private fun launchSave(
            scope: CoroutineScope,
            item: JsonObject,
            unitState: MutableState<String>,
            nameState: MutableState<String>,
            addressState: MutableState<String>,
            phoneState: MutableState<String>,
            activeState: MutableState<Boolean>,
            operationIds: MutableMap<Map<String, String>, String>,
            api: MobileApi,
            bearer: String,
            branch: Long,
            busyState: MutableState<Boolean>,
            dataState: MutableState<JsonObject?>,
            messageState: MutableState<String?>,
            editPointState: MutableState<JsonObject?>,
        ) {
            scope.launch(
                block =
                    NativeOwnerPointsSaveBlock(
                        item = item,
                        unitState = unitState,
                        nameState = nameState,
                        addressState = addressState,
                        phoneState = phoneState,
                        activeState = activeState,
                        operationIds = operationIds,
                        api = api,
                        bearer = bearer,
                        branch = branch,
                        busyState = busyState,
                        dataState = dataState,
                        messageState = messageState,
                        editPointState = editPointState,
                    ),
            )
        }
    }
}

/*
 * Wraps twenty-two captured values in one no-argument function object, so they can be passed
 * around as a single callable. Calling it hands all of them, unchanged and in the same order, to
 * nativeTireTariffsAction.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

/**
 * Each field is set once at construction and read only by invoke. The state holders are kept by
 * reference, so changes made to them before the call are visible to it.
 */
private class NativeTireTariffsSyntheticLambda13(
    val scope: CoroutineScope,
    val firstJson: JsonObject,
    val branch: Long,
    val flag: Boolean,
    val stateMap: SnapshotStateMap<*, *>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val firstIntState: MutableIntState,
    val secondIntState: MutableIntState,
    val seventhState: MutableState<*>,
    val secondJson: JsonObject,
    val ids: Map<*, *>,
    val api: MobileApi,
    val bearer: String,
    val busy: MutableState<*>,
    val edit: MutableState<*>,
    val data: MutableState<*>,
    val message: MutableState<*>,
) : () -> Any?  {
    override operator fun invoke(): Any? {
        // The argument order must match nativeTireTariffsAction's parameter list. Whatever that
        // call returns becomes this function's result.
        return nativeTireTariffsAction(
            scope,
            firstJson,
            branch,
            flag,
            stateMap,
            firstState,
            secondState,
            thirdState,
            fourthState,
            fifthState,
            sixthState,
            firstIntState,
            secondIntState,
            seventhState,
            secondJson,
            ids,
            api,
            bearer,
            busy,
            edit,
            data,
            message
        )
    }
}

/*
 * A no-argument function object holding five captured values; invoke passes them unchanged and in
 * order to nativeStaffSettingsLambda9 and does nothing else.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

private class NativeStaffSettingsLambda9(
    private val scope: CoroutineScope,
    private val function: suspend (Map<String, String>) -> Boolean,
    private val onDone: () -> Unit,
    private val state: MutableState<List<String>>,
    private val state1: MutableState<JsonObject?>
) : Function0<Unit> {
    override fun invoke() = nativeStaffSettingsLambda9(scope,function,onDone,state,state1)
}

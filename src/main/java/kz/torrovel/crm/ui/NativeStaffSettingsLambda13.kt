/*
 * A no-argument function object holding five captured values; invoke passes them unchanged and in
 * order to nativeStaffSettingsLambda13 and does nothing else.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

private class NativeStaffSettingsLambda13(
    private val scope: CoroutineScope,
    private val function: suspend (String) -> Boolean,
    private val state: MutableState<String>,
    private val state1: MutableState<(suspend () -> Unit)?>,
    private val state2: MutableState<JsonObject?>,
) : Function0<Unit> {
    override fun invoke() = nativeStaffSettingsLambda13(scope,function,state,state1,state2)
}

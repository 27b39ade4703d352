/*
 * Renders the button that asks to reverse a finance event. A click launches a coroutine in the
 * caller's scope that runs submitReverse with the event, the entered reason and the caller's state
 * holders. The button is enabled only by reading the busy, pending-payment and reason states.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * The MutableState parameters are handed over as holders, not as values, so anything submitReverse
 * writes to them shows up in the caller's state.
 */
@Composable
internal fun NativeFinanceSubmitButton(
    scope: CoroutineScope,
    financeCacheDelegate: MutableState<NativeCache?>,
    ownerDelegate: MutableState<String>,
    branch: Long,
    queueId: Long,
    context: Context,
    onFinished: () -> Unit,
    dataDelegate: MutableState<JsonObject?>,
    api: MobileApi,
    bearer: String,
    event: JsonObject,
    reasonDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    paymentPendingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String>,
    reverseEventDelegate: MutableState<JsonObject?>,
) {
    // Reading the .value fields during composition means Compose recomposes and re-evaluates the
    // enabled flag whenever busy, pending-payment or reason changes.
    TextButton(
        onClick = {
            scope.launch {
                // The arguments are positional and in a different order from this function's
                // parameters. Several of them share a type, such as the three MutableState<String>
                // holders and the two MutableState<Boolean> holders, so swapping any two would
                // still compile.
                submitReverse(
                    event, reasonDelegate, onFinished, busyDelegate, financeCacheDelegate, branch, queueId, ownerDelegate,
                    paymentPendingDelegate, errorDelegate, context, api, bearer, dataDelegate, reverseEventDelegate,
                )
            }
        },
        // Enabled only while idle, no payment is pending and a reason was entered
        enabled =
            !busyDelegate.value && !paymentPendingDelegate.value &&
                !reasonDelegate.value.isBlank(),
    ) { Text("Отменить платёж") }
}

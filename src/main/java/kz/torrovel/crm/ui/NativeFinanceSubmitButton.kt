package kz.torrovel.crm.ui

import android.content.Context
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
import kz.torrovel.crm.data.NativeCache

/**
 * Composable content for the finance submit button. It keeps one submit click handler and draws a
 * text button around it.
 */
internal class NativeFinanceSubmitButton(
    private val scope: CoroutineScope,
    private val financeCacheDelegate: MutableState<NativeCache>,
    private val ownerDelegate: MutableState<String>,
    private val branch: Long,
    private val queueId: Long,
    private val context: Context,
    private val onFinished: () -> Unit,
    private val dataDelegate: MutableState<JsonObject>,
    private val api: MobileApi,
    private val bearer: String,
    private val event: JsonObject,
    private val reasonDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val paymentPendingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String>,
    private val reverseEventDelegate: MutableState<JsonObject>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips the whole body when the caller reports no changed inputs and the composer allows
        // skipping.
        if (changed and 0b0011 == 0b0010 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1077645690,
                    changed,
                    -1,
                    "kz.torrovel.crm.ui.NativeFinance.<anonymous>.<anonymous> (NativeFinance.kt:92)",
                )
            }
            // This group must be closed by endReplaceGroup on every path before the button is
            // drawn.
            composer.startReplaceGroup(-1645667686)
            // A change in any of these inputs builds a new submit lambda; otherwise the stored one
            // is reused across recompositions.
            val invalid =
                composer.changedInstance(scope) or
                    composer.changed(financeCacheDelegate) or
                    composer.changed(ownerDelegate) or
                    composer.changed(branch) or
                    composer.changed(queueId) or
                    composer.changedInstance(context) or
                    composer.changed(onFinished) or
                    composer.changed(dataDelegate) or
                    composer.changedInstance(api) or
                    composer.changed(bearer) or
                    composer.changedInstance(event) or
                    composer.changed(reasonDelegate)
            var remembered = composer.rememberedValue()
            // Empty means nothing was stored yet, as on the first composition.
            if (invalid || remembered === Composer.Companion.Empty) {
                val submit: () -> Unit =
                    {
                        scope.launch {
                            // Runs in the launched coroutine, so the click returns at once and the
                            // submit lasts only as long as the scope is active.
                            nativeFinanceSubmit(
                                dataDelegate = dataDelegate,
                                api = api,
                                bearer = bearer,
                                event = event,
                                reasonDelegate = reasonDelegate,
                                onFinished = onFinished,
                                busyDelegate = busyDelegate,
                                financeCacheDelegate = financeCacheDelegate,
                                branch = branch,
                                queueId = queueId,
                                ownerDelegate = ownerDelegate,
                                paymentPendingDelegate = paymentPendingDelegate,
                                errorDelegate = errorDelegate,
                                context = context,
                                reverseEventDelegate = reverseEventDelegate,
                            )
                        }
                    }
                remembered = submit
                composer.updateRememberedValue(remembered)
            }
            composer.endReplaceGroup()
            // Reading the three state values here makes the enabled flag recompute whenever any of
            // them changes.
            TextButton(
                onClick = remembered as Function0<Unit>,
                modifier = null,
                // Enabled only while idle, no payment is pending and a reason was entered
                enabled =
                    !busyDelegate.value && !paymentPendingDelegate.value &&
                        !reasonDelegate.value.isBlank(),
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                contentPadding = null,
                interactionSource = null,
                content = `ComposableSingletons$NativeFinanceKt`.lambda_9,
                composer = composer,
                `$changed` = 805306368,
                `$default` = 506,
            )
            // Pairs with the traceEventStart above and runs only while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

// Save routine, launch helpers and small state readers and writers used by the
// native finance screen, and the FinanceCheck checkbox row.
suspend fun NativeFinanceSave(onBack: () -> Unit, quick: MutableState<Boolean>, cache: MutableState<NativeCache?>, contractId: Long, amountRequestId: Long, actionKind: MutableState<String>, confirmBusy: MutableState<Boolean>, confirmError: MutableState<String>, context: Context, api: MobileApi, me: String, route: MutableState<JsonObject?>, cleanStorage: Map<String, String>) { nativeFinanceSavePayment(onBack, quick, cache, contractId, amountRequestId, actionKind, confirmBusy, confirmError, context, api, me, route, cleanStorage) }

/**
 * Returns at once, and paymentBlock1 runs later in scope. State it writes shows up after this
 * call, and cancelling scope cancels the work.
 */
private fun launchPayment(scope: CoroutineScope, context: Context, contractId: Long, api: MobileApi, me: String, amountRequestId: Long, actionKind: MutableState<String>, rate: MutableState<String>, isResale: MutableState<Boolean>, cacheBust: MutableState<String>, confirmToken: MutableState<String>) { scope.launch { paymentBlock1(context, contractId, api, me, amountRequestId, actionKind, rate, isResale, cacheBust, confirmToken) } }

/**
 * Returns the value at the moment of the call. When called during composition, the read also
 * subscribes the caller to later changes.
 */
private fun readText30(from: MutableState<String>): String = from.value

private fun readText33(from: MutableState<String>): String = from.value

private fun readFlag36(from: MutableState<Boolean>): Boolean = from.value

/**
 * Assigning value goes through Compose state, so composables that read this state are recomposed.
 */
private fun writeFlag37(to: MutableState<Boolean>, v: Boolean) { to.value = v }

private fun readFlag39(from: MutableState<Boolean>): Boolean = from.value

private fun writeFlag40(to: MutableState<Boolean>, v: Boolean) { to.value = v }

/**
 * This is fire-and-forget like launchPayment: paymentBlock2 is not awaited, and a second call
 * starts a second coroutine rather than replacing the first.
 */
private fun launchSetup(scope: CoroutineScope, working: MutableState<Boolean>, applyfiles: MutableState<String>, actionKind: MutableState<String>, errorMsg: MutableState<String>, onBack: () -> Unit, dueMonths: MutableState<String>, dueDays: MutableState<String>, contractId: Long, amountRequestId: Long, payoutDate: MutableState<String>, confirmBLoad: MutableState<String>, confirmBLoad2: MutableState<String>, context: Context, api: MobileApi, me: String, checklist: MutableState<String>) { scope.launch { paymentBlock2(working, applyfiles, actionKind, errorMsg, onBack, dueMonths, dueDays, contractId, amountRequestId, payoutDate, confirmBLoad, confirmBLoad2, context, api, me, checklist) } }

/**
 * Each call starts an independent coroutine, and nothing here stops two confirms from running at
 * once.
 */
private fun launchConfirm(scope: CoroutineScope, onBack: () -> Unit, working: MutableState<Boolean>, confirmBusy: MutableState<String>, contractId: Long, amountRequestId: Long, actionKind: MutableState<String>, confirmToken: MutableState<String>, confirmError: MutableState<String>, context: Context, api: MobileApi, me: String, confirmPin: MutableState<String>) { scope.launch { paymentBlock3(onBack, working, confirmBusy, contractId, amountRequestId, actionKind, confirmToken, confirmError, context, api, me, confirmPin) } }

private fun readText54(from: MutableState<String>): String = from.value

private fun readText57(from: MutableState<String>): String = from.value

private fun readText60(from: MutableState<String>): String = from.value

private fun readText64(from: MutableState<String>): String = from.value

private fun readText67(from: MutableState<String>): String = from.value

private fun readText70(from: MutableState<String>): String = from.value

private fun readText73(from: MutableState<String>): String = from.value

private fun readText80(from: MutableState<String>): String = from.value

private fun readText83(from: MutableState<String>): String = from.value

private fun readText88(from: MutableState<String>): String = from.value

/**
 * Replaces the whole object. Edits made inside the old JsonObject are not observed by Compose;
 * only reassigning value is.
 */
private fun setJson3(to: MutableState<JsonObject?>, v: JsonObject) { to.value = v }

private fun setCache6(to: MutableState<NativeCache?>, v: NativeCache) { to.value = v }

private fun writeText9(to: MutableState<String>, v: String) { to.value = v }

private fun setJson15(to: MutableState<JsonObject?>, v: JsonObject) { to.value = v }

private fun writeText18(to: MutableState<String>, v: String) { to.value = v }

private fun writeText31(to: MutableState<String>, v: String) { to.value = v }

private fun writeText34(to: MutableState<String>, v: String) { to.value = v }

private fun writeText55(to: MutableState<String>, v: String) { to.value = v }

private fun writeText58(to: MutableState<String>, v: String) { to.value = v }

private fun writeText61(to: MutableState<String>, v: String) { to.value = v }

private fun writeText65(to: MutableState<String>, v: String) { to.value = v }

private fun writeText68(to: MutableState<String>, v: String) { to.value = v }

private fun writeText71(to: MutableState<String>, v: String) { to.value = v }

private fun writeText74(to: MutableState<String>, v: String) { to.value = v }

private fun writeText81(to: MutableState<String>, v: String) { to.value = v }

private fun writeText84(to: MutableState<String>, v: String) { to.value = v }

private fun writeText89(to: MutableState<String>, v: String) { to.value = v }

// Checkbox followed by its localized label.
@Composable
private fun FinanceCheck(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    // Top alignment keeps a wrapping label anchored at the checkbox instead of centring the box
    // against several lines.
    Row(verticalAlignment = Alignment.Top) {
        // onChecked receives the new value, but the box only shows checked, so the caller must
        // update checked or the tick will not change.
        Checkbox(checked = checked, onCheckedChange = onChecked)
        // The 12.dp offset lowers the first text line toward the checkbox's centre.
        Text(label, modifier = Modifier.padding(top = 12.dp))
    }
}

/*
 * Loads a contract's finance data for a screen and starts its payment work, with small helpers
 * that read and write Compose state. load marks the screen busy and clears its status, then asks
 * NativeGovernance on the IO dispatcher whether this branch may read finance. Only an Allowed
 * verdict goes on to fetch the data: a queue's journal snapshot first, then cached finance for the
 * request, then the server. The result goes into journalState and is saved back to the cache. The
 * launch helpers start the payment blocks in a caller's scope and return at once.
 */
package kz.torrovel.crm.ui

// Parts of NativeFinance.kt written for another app's finance module (a contract's payment blocks
// under /api/finance/, NativeGovernance access checks, cachedFinanceByRef, getJson). They call code
// that exists nowhere in this app, so this file stays out of the build; NativeFinance.kt keeps the
// screen this app routes.

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * Every exit clears busy: the denied return, the end of a successful load and the catch branch. A
 * caller can therefore show a spinner from busy without clearing it itself.
 */
private suspend fun load(
    context: Context,
    branch: Long,
    api: MobileApi,
    requestRef: String,
    queueId: Long,
    busy: MutableState<Boolean>,
    cacheState: MutableState<NativeCache?>,
    ownerState: MutableState<String?>,
    journalState: MutableState<JsonObject?>,
    statusState: MutableState<String?>
) {
    // Busy is set and the old status cleared before any work, so a message from a previous attempt
    // is gone while this one runs.
    setBusy(busy, true)
    setStatus(statusState, null)
    try {
        // Owner and cache are read once, on the calling context, so the IO block below and the
        // later save use the same pair.
        val owner = readOwner(ownerState)
        val cache = readCache(cacheState)
        // The access check runs off the calling thread; its result is only handed to
        // attachGovernance, which decides the verdict.
        val result = withContext(Dispatchers.IO) {
            NativeGovernance.canReadFinance(context, branch, api)
        }
        // setDenied is a no-op here, so a refusal reaches the screen only through whatever
        // attachGovernance writes to statusState. Any verdict other than NativeAccess.Allowed ends
        // the load without touching journalState.
        if (attachGovernance(
                context,
                branch,
                cache,
                owner,
                result,
                statusState,
                setDenied = {}
            ) != NativeAccess.Allowed
        ) {
            setBusy(busy, false)
            return@load
        }
        val value = withContext(Dispatchers.IO) {
            // A queue id of zero or less skips the journal. For example, queueId 12 looks up the
            // snapshot keyed "finance:12". If that snapshot exists, return@withContext makes it
            // the block's value and neither the cache nor the network is consulted.
            if (queueId > 0) {
                cache.journalSnapshot(owner, branch, "finance:$queueId")?.let {
                    return@withContext it
                }
            }
            // The network is asked only when the cache has nothing for requestRef. The ref is
            // passed through encode before it is put into the path.
            cache.cachedFinanceByRef(
                owner,
                branch,
                requestRef
            ) ?: api.getJson("/api/finance/${encode(requestRef)}")
        }
        // The state write happens after withContext returns, back on the caller's dispatcher
        // rather than on IO.
        journalState.value = value
        // The value is saved under requestRef whatever its source. A snapshot or cached value is
        // written back too, not only a fresh server reply.
        cache.saveFinance(
            owner,
            branch,
            requestRef,
            value
        )
        setBusy(busy, false)
    } catch (e: Exception) {
        // The exception's message is shown when it has one, otherwise a fixed Russian fallback.
        // busy is cleared right after, so the screen leaves its loading state on failure as well.
        setStatus(
            statusState,
            e.message ?: "Не удалось обработать заявку"
        )
        setBusy(busy, false)
    }
}

// Save routine, launch helpers and small state readers and writers used by the
// native finance screen, and the FinanceCheck checkbox row.
suspend fun NativeFinanceSave(onBack: () -> Unit, quick: MutableState<Boolean>, cache: MutableState<NativeCache?>, contractId: Long, amountRequestId: Long, actionKind: MutableState<String>, confirmBusy: MutableState<Boolean>, confirmError: MutableState<String>, context: Context, api: MobileApi, me: String, route: MutableState<JsonObject?>, cleanStorage: Map<String, String>) { nativeFinanceSavePayment(onBack, quick, cache, contractId, amountRequestId, actionKind, confirmBusy, confirmError, context, api, me, route, cleanStorage) }

/**
 * The coroutine is launched in the given scope and the function returns at once. The payment block
 * runs, and is cancelled, with that scope, and nothing here waits for it or reports its outcome.
 */
private fun launchPayment(scope: CoroutineScope, context: Context, contractId: Long, api: MobileApi, me: String, amountRequestId: Long, actionKind: MutableState<String>, rate: MutableState<String>, isResale: MutableState<Boolean>, cacheBust: MutableState<String>, confirmToken: MutableState<String>) { scope.launch { paymentBlock1(context, contractId, api, me, amountRequestId, actionKind, rate, isResale, cacheBust, confirmToken) } }

/**
 * These readers return the state's current value. A read during composition subscribes the caller,
 * so a later write through the matching writer recomposes it.
 */
private fun readText30(from: MutableState<String>): String = from.value

private fun readText33(from: MutableState<String>): String = from.value

private fun readFlag36(from: MutableState<Boolean>): Boolean = from.value

private fun writeFlag37(to: MutableState<Boolean>, v: Boolean) { to.value = v }

private fun readFlag39(from: MutableState<Boolean>): Boolean = from.value

private fun writeFlag40(to: MutableState<Boolean>, v: Boolean) { to.value = v }

/**
 * Like launchPayment, this starts paymentBlock2 in the scope without waiting. The many
 * MutableState arguments are passed through as they are, so the block reads and writes the
 * screen's live state.
 */
private fun launchSetup(scope: CoroutineScope, working: MutableState<Boolean>, applyfiles: MutableState<String>, actionKind: MutableState<String>, errorMsg: MutableState<String>, onBack: () -> Unit, dueMonths: MutableState<String>, dueDays: MutableState<String>, contractId: Long, amountRequestId: Long, payoutDate: MutableState<String>, confirmBLoad: MutableState<String>, confirmBLoad2: MutableState<String>, context: Context, api: MobileApi, me: String, checklist: MutableState<String>) { scope.launch { paymentBlock2(working, applyfiles, actionKind, errorMsg, onBack, dueMonths, dueDays, contractId, amountRequestId, payoutDate, confirmBLoad, confirmBLoad2, context, api, me, checklist) } }

/**
 * Starts paymentBlock3 the same way. The confirmation's token, PIN and error states reach it as
 * live state, not as copies of their current values.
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
 * Each writer assigns one state's value. Compose then schedules recomposition of everything that
 * read that state, so a write from a coroutine shows on the screen without further calls.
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

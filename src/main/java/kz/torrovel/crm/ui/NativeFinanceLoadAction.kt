/*
 * Wraps nativeFinanceLoad and passes every argument through in the same order, so all load
 * behaviour, including how busy, error and the cache are set, is defined there.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

internal suspend fun nativeFinanceLoadAction(
    context: Context,
    branch: Long,
    api: MobileApi,
    bearer: String,
    queueId: Long,
    busy: MutableState<Boolean>,
    financeCache: MutableState<NativeCache?>,
    owner: MutableState<String>,
    data: MutableState<JsonObject?>,
    error: MutableState<String>
) {
    nativeFinanceLoad(context, branch, api, bearer, queueId, busy, financeCache, owner, data, error)
}

/*
 * Reloads financial-report data by calling nativeFinancialReportsLoad with all fourteen arguments
 * unchanged and in the same order, so a reload follows exactly the same path as the load it wraps.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * The caller's state holders are shared, not copied.
 */
suspend fun nativeFinancialReportsReload(
    screen: String,
    api: MobileApi,
    bearer: String,
    branch: Long,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    cache: MutableState<NativeCache?>,
    context: Context,
    owner: MutableState<String>,
    period: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    company: MutableState<String>,
    result: MutableState<JsonObject?>
) = nativeFinancialReportsLoad(
    screen, api, bearer, branch, busy, error, cache, context, owner, period, from, to, company, result
)

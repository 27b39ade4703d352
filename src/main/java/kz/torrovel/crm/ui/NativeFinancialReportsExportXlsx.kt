/*
 * Starts an xlsx export by forwarding every argument unchanged to nativeFinancialReportsExport
 * with the format tag "xlsx".
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.MobileApi

/**
 * As a suspend function it must run inside a coroutine.
 */
suspend fun nativeFinancialReportsExportXlsx(
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    period: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    company: MutableState<String>,
    api: MobileApi,
    bearer: String,
    branch: Long,
    screen: String
) = nativeFinancialReportsExport(
    context, busy, error, period, from, to, company, api, bearer, branch, screen, "xlsx"
)

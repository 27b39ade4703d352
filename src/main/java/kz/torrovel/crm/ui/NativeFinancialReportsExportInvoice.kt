/*
 * Starts an invoice export by forwarding every argument unchanged to nativeFinancialReportsExport
 * with the format tag "invoice".
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.MobileApi

/**
 * State holders pass by reference, so downstream writes reach the caller.
 */
suspend fun nativeFinancialReportsExportInvoice(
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
    context, busy, error, period, from, to, company, api, bearer, branch, screen, "invoice"
)

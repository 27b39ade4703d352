/*
 * Starts a PDF export by forwarding every argument unchanged to nativeFinancialReportsExport with
 * the format tag "pdf".
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.MobileApi

/**
 * Only the final tag differs from the invoice and xlsx wrappers.
 */
suspend fun nativeFinancialReportsExportPdf(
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
    context, busy, error, period, from, to, company, api, bearer, branch, screen, "pdf"
)

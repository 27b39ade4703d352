/*
 * Renders a full-width button in a lazy list that downloads the production statistics report as
 * CSV, saves it in the app cache and opens a share chooser for it. A click builds the query from
 * the period and date states. It then launches a coroutine in the supplied scope that fetches and
 * writes the file on the IO dispatcher and shares it afterwards. The saving, error and busy states
 * are shared with the surrounding screen. Saving stays true for the whole export, and a failure
 * fills error, which keeps the button disabled.
 */
package kz.torrovel.crm.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi

internal class ExportButtonItem(
    private val period: MutableState<SalesPeriod>,
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val bearer: String,
    private val branchId: Long,
    private val context: Context,
    private val from: MutableState<LocalDate>,
    private val to: MutableState<LocalDate>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Only the listed values are remember keys, but from, to, saving and error are
        // MutableState holders, so the cached lambda still reads their current values at click
        // time.
        val onClick: () -> Unit = remember(period, scope, api, bearer, branchId, context) {
            {
                // The query is built before launching, so the export uses the period and dates as
                // they were at the moment of the click.
                val selectedQuery = nativeProductionQuery(period, from, to)
                scope.launch {
                    saving.value = true
                    try {
                        // Network and disk work run on IO, and use closes the response body once
                        // its stream has been copied.
                        val file = withContext(Dispatchers.IO) {
                            api.nativeExport(
                                bearer,
                                branchId,
                                "erp-production-statistics",
                                selectedQuery + ("export" to "csv"),
                            ).use { body ->
                                val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                                // A millisecond timestamp in the name gives each export its own
                                // file under cache/exports.
                                File(dir, "Acme-production-${System.currentTimeMillis()}.csv")
                                    .also { target -> target.outputStream().use { out -> body.byteStream().copyTo(out) } }
                            }
                        }
                        // FileProvider only resolves this if the authority matches a provider
                        // declared for the app.
                        val exportedUri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.files",
                            file,
                        )
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "text/csv"
                                    putExtra(Intent.EXTRA_STREAM, exportedUri)
                                    // Without this grant the receiving app could not open the
                                    // content URI.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                },
                                "Отчёт о выпуске продукции",
                            )
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so a cancelled scope does not surface as an
                        // export error.
                        throw e
                    } catch (_: Exception) {
                        error.value = "Не удалось выгрузить отчёт. Повторите позже."
                    } finally {
                        saving.value = false
                    }
                }
            }
        }
        // Enabled only while not busy, not saving and with a blank error.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !saving.value && error.value.isBlank(),
        ) {
            ExportButtonLabel()
        }
    }
}

@Composable
private fun ExportButtonLabel() = Text("Экспорт отчёта")

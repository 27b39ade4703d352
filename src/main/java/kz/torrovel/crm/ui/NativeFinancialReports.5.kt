package kz.torrovel.crm.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kz.torrovel.crm.data.MobileApi
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun TextOnly(text: String) {
    Text(text, color = TextMuted, modifier = Modifier.padding(16.dp).fillMaxWidth().background(Surface, RoundedCornerShape(18.dp)).padding(14.dp))
}

@Composable
private fun Loading(legacy: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = BlackAccent)
        Spacer(Modifier.height(16.dp))
        Text("Загружаем отчёты…", color = TextMuted)
        Spacer(Modifier.height(12.dp))
        TextButton(legacy) { Text("Открыть веб-версию") }
    }
}

@Composable
private fun Error(message: String, retry: () -> Unit, legacy: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Danger)
        TextButton(retry) { Text("Повторить") }
        TextButton(legacy) { Text("Открыть веб-версию") }
    }
}

@Composable
private fun Empty(message: String) {
    Text(message, color = TextMuted, modifier = Modifier.padding(20.dp).fillMaxWidth().background(Surface, RoundedCornerShape(18.dp)).padding(18.dp))
}

private fun setLoading(isLoading: MutableState<Boolean>, loading: Boolean) { isLoading.value = loading }

private fun setError(errorMessage: MutableState<String>, message: String) { errorMessage.value = message }

private fun query(query1: MutableState<String>, query2: MutableState<String>, query3: MutableState<String>, query4: MutableState<String>): Map<String, String> {
    return mapOf(req("date_from") to query1.text, req("date_to") to query2.text, req("search") to query3.text, req("transaction_type") to query4.text)
}

suspend fun export(context: Context, isLoading: MutableState<Boolean>, errorMessage: MutableState<String>, query1: MutableState<String>, query2: MutableState<String>, query3: MutableState<String>, query4: MutableState<String>, api: MobileApi, bearer: String, branch: Long, screen: String, kind: String) {
    setLoading(isLoading, true)
    // Clear any earlier error so it does not stay on screen during a retry.
    setError(errorMessage, "")
    try {
        // kind is sent as the export parameter and also picks the MIME type, file extension and
        // file name prefix.
        val query = query(query1, query2, query3, query4) + mapOf("export" to kind)
        val file = withContext(Dispatchers.IO) {
            // use closes the response body even when the type check throws before the body is
            // read.
            api.nativeExport(bearer, branch, screen, query).use { body ->
                val pdf = setOf("pdf", "invoice").contains(kind)
                // Only the part before ';' is compared, so a header such as "application/pdf;
                // charset=binary" still matches.
                val expected = if (pdf) "application/pdf" else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                // Reject responses that are not the requested document type (e.g. an HTML error page)
                if (body.contentType()?.toString()?.substringBefore(';') != expected) throw IllegalStateException("Сервер не вернул файл отчёта")
                val ext = if (pdf) "pdf" else "xlsx"
                val prefix = if (kind == "invoice") "Fenix-invoice" else "Fenix-report"
                // Branch plus millisecond timestamp keeps repeated exports from overwriting each
                // other, e.g. Fenix-report-12-1700000000000.xlsx.
                File(context.cacheDir, "$prefix-$branch-${System.currentTimeMillis()}.$ext").also { out -> body.byteStream().use { input -> FileOutputStream(out).use { output -> input.copyTo(output) } } }
            }
        }
        // The authority must match a FileProvider declared for cacheDir, or getUriForFile throws
        // and the generic error is shown.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        // Without this grant the receiving app cannot open the content URI.
        val intent = Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // This must agree with the type checked against the server response above.
        intent.type = if (setOf("pdf", "invoice").contains(kind)) "application/pdf" else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        context.startActivity(Intent.createChooser(intent, if (kind == "invoice") "Отправить счёт компании" else "Выгрузить отчёт"))
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        setError(errorMessage, "Не удалось выгрузить отчёт. Проверьте подключение и повторите.")
    } finally { setLoading(isLoading, false) }
}

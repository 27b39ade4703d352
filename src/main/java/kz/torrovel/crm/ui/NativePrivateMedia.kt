/*
 * Shows a private media item from the server in a dialog. One effect downloads the export once for
 * each media value, checks its content type and size, and keeps it in one of three forms: a
 * decoded bitmap, an HTML string, or a trimmed PDF written to a temp file in the cache directory.
 * A second effect renders one PDF page each time the file or page index changes, and a disposable
 * effect deletes that temp file. The PDF can also be handed to another app through a FileProvider
 * URI, or copied to a location the user picks.
 */
package kz.torrovel.crm.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.webkit.WebView

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.torrovel.crm.data.MobileApi

@Composable
internal fun NativePrivateMedia(api: MobileApi, bearer: String, branch: Long, media: PrivateMedia, onClose: () -> Unit) {
    val context = LocalContext.current
    // Every state holder is keyed on media, so switching to another item starts from empty and
    // loading state instead of showing the previous item's content.
    var bitmap by remember(media) { mutableStateOf<ImageBitmap?>(null) }
    var htmlForm by remember(media) { mutableStateOf<String?>(null) }
    var pdfFile by remember(media) { mutableStateOf<File?>(null) }
    var pdfPage by remember(media) { mutableStateOf<ImageBitmap?>(null) }
    var pageIndex by remember(media) { mutableIntStateOf(0) }
    var pageCount by remember(media) { mutableIntStateOf(0) }
    var error by remember(media) { mutableStateOf("") }
    var loading by remember(media) { mutableStateOf(true) }
    var rendering by remember(media) { mutableStateOf(false) }
    var notice by remember(media) { mutableStateOf("") }
    // The callback copies the current temp PDF into the URI the user chose. It returns without
    // changes when no PDF is loaded or the user cancels, which gives a null URI.
    val saveContract = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { output ->
        val source = pdfFile ?: return@rememberLauncherForActivityResult
        if (output == null) return@rememberLauncherForActivityResult
        try {
            // openOutputStream can return null. The elvis throw sends that case to the catch, so
            // the save error is shown rather than the success notice.
            context.contentResolver.openOutputStream(output)?.use { target ->
                source.inputStream().use { it.copyTo(target) }
            } ?: throw IllegalStateException("stream")
            notice = "PDF сохранён."
        } catch (exception: Exception) {
            error = "Не удалось сохранить PDF."
        }
    }
    LaunchedEffect(media) {
        try {
            withContext(Dispatchers.IO) {
                api.nativeExport(bearer, branch, media.screen, media.query).use { body ->
                    val mime = body.contentType()?.toString()?.substringBefore(';').orEmpty()
                    // Any other type throws IllegalArgumentException, which lands in the generic
                    // open error below.
                    require(mime in listOf("image/jpeg", "image/png", "image/webp", "application/pdf", "text/html"))
                    // The limit is 20 × 1024 × 1024 = 20,971,520 bytes. A larger body throws while
                    // reading instead of being buffered in full.
                    val bytes = body.byteStream().use { it.readBytesLimited(20 * 1024 * 1024) }
                    when (mime) {
                        "text/html" -> htmlForm = bytes.toString(Charsets.UTF_8)
                        "application/pdf" -> {
                            // Throws when the header or end marker is missing, or the trimmed
                            // result is under 1024 bytes. That failure is reported as the open
                            // error.
                            val safe = sanitizePdfBytes(bytes)
                            // createTempFile picks a unique name, so repeated opens do not
                            // overwrite each other's cached file.
                            val file = File.createTempFile("fenix-document-", ".pdf", context.cacheDir)
                            file.writeBytes(safe)
                            pdfFile = file
                            // Setting pdfFile and resetting pageIndex starts the render effect at
                            // the first page.
                            pageIndex = 0
                        }
                        else -> {
                            // This first decode reads only the dimensions and allocates no pixels.
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                            // Data the decoder cannot read leaves both dimensions non-positive, so
                            // this throws.
                            require(bounds.outWidth > 0 && bounds.outHeight > 0)
                            // Downsamples large images by roughly their size over 1600. For
                            // example, 4000×3000 gives 4000/1600 = 2, so decoding happens at about
                            // 2000×1500. A 1500-pixel image gives 0, which is clamped to 1 (full
                            // size).
                            val rendered = BitmapFactory.Options().apply { inSampleSize = max(1, max(bounds.outWidth, bounds.outHeight) / 1600) }
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, rendered)?.asImageBitmap()
                        }
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving composition or changing media stops the
            // work instead of showing an error.
            throw exception
        } catch (exception: Exception) {
            error = "Не удалось открыть файл. Проверьте связь и права доступа."
        } finally {
            // Cleared on every outcome, so the spinner stops after success, failure or
            // cancellation.
            loading = false
        }
    }
    // Restarts whenever the file or page changes, and cancels any render still running for the old
    // values.
    LaunchedEffect(pdfFile, pageIndex) {
        val file = pdfFile ?: return@LaunchedEffect
        rendering = true
        try {
            val result = withContext(Dispatchers.IO) {
                // The descriptor, renderer and page are reopened for each page and closed by use
                // once the bitmap is drawn.
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                    PdfRenderer(descriptor).use { renderer ->
                        require(renderer.pageCount > 0)
                        // coerceIn keeps the index inside the document, for example if pageIndex
                        // runs past the last page.
                        renderer.openPage(pageIndex.coerceIn(0, renderer.pageCount - 1)).use { rendered ->
                            val width = min(1400, max(800, rendered.width))
                            // Height keeps the aspect ratio, and Long arithmetic avoids overflow.
                            // For example, a 612×792 page at width 800 gives 792 × 800 / 612 =
                            // 1035.
                            val height = (rendered.height.toLong() * width / rendered.width).toInt().coerceAtLeast(1)
                            val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            // A new ARGB bitmap starts transparent and render draws only page
                            // content, so white fill gives the page a paper background.
                            target.eraseColor(Color.WHITE)
                            rendered.render(target, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            // Returns the count and the image together, so both states are
                            // assigned after leaving the IO context.
                            renderer.pageCount to target.asImageBitmap()
                        }
                    }
                }
            }
            pageCount = result.first
            pdfPage = result.second
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // On failure, the previously rendered page, if any, stays on screen beside the error.
            error = "Не удалось показать договор."
        } finally {
            rendering = false
        }
    }
    // The cached PDF is deleted when the dialog leaves composition or another file replaces it.
    DisposableEffect(pdfFile) { val file = pdfFile; onDispose { file?.delete() } }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("Закрыть") } },
        title = { Text(media.title) },
        text = {
            val form = htmlForm
            if (form != null) {
                // Script, file access, content access and network loads are all off, so only the
                // inline markup is displayed.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = false
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.blockNetworkLoads = true
                            isVerticalScrollBarEnabled = true
                            overScrollMode = android.view.View.OVER_SCROLL_IF_CONTENT_SCROLLS
                            // The tag holds the loaded string, so update reloads only when the
                            // form text actually changes.
                            tag = form
                            loadDataWithBaseURL(null, form, "text/html", "UTF-8", null)
                        }
                    },
                    update = { if (it.tag != form) { it.tag = form; it.loadDataWithBaseURL(null, form, "text/html", "UTF-8", null) } },
                    modifier = Modifier.fillMaxWidth().height(620.dp),
                )
            } else Column(Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState())) {
                if (loading || rendering) CircularProgressIndicator()
                if (error.isNotBlank()) Note(error)
                if (notice.isNotBlank()) Note(notice)
                bitmap?.let { image -> Image(image, media.title, Modifier.fillMaxWidth().heightIn(max = 560.dp), contentScale = ContentScale.Fit) }
                // Page buttons are disabled at either end. Changing pageIndex restarts the render
                // effect for the new page.
                pdfPage?.let { image ->
                    Image(image, "${media.title}, страница ${pageIndex + 1}", Modifier.fillMaxWidth().heightIn(max = 560.dp), contentScale = ContentScale.Fit)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { pageIndex -= 1 }, enabled = pageIndex > 0) { Text("Стр. назад") }
                        // pageCount comes from the renderer, so it is only set after a page has
                        // rendered.
                        Text("${pageIndex + 1} / $pageCount", Modifier.padding(top = 13.dp))
                        TextButton(onClick = { pageIndex += 1 }, enabled = pageIndex + 1 < pageCount) { Text("Стр. вперёд") }
                    }
                }
                pdfFile?.let { file ->
                    OutlinedButton(onClick = {
                        try {
                            // The authority must match a provider registered as package name plus
                            // ".files". Any exception here, from the URI lookup or from starting
                            // the chooser, is shown as the no-app message.
                            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                            // The read-grant flag lets the chosen viewer open the cache file
                            // through the content URI.
                            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Открыть документ"))
                        } catch (exception: Exception) {
                            error = "На устройстве нет приложения для PDF."
                        }
                    }, Modifier.fillMaxWidth()) { Text("Открыть документ") }
                }
                pdfFile?.let {
                    // Falls back to a fixed file name when the media has no downloadName.
                    Button(onClick = { saveContract.launch(media.downloadName ?: "fenix-document.pdf") }, Modifier.fillMaxWidth()) { Text("Сохранить PDF") }
                }
            }
        },
    )
}

// Keeps only the bytes from the first PDF header to the last end-of-file marker.
fun sanitizePdfBytes(raw: ByteArray): ByteArray {
    val header = "%PDF-".encodeToByteArray()
    val marker = "%%EOF".encodeToByteArray()
    val startIndex = raw.indexOfSequence(header)
    val endIndex = raw.lastIndexOfSequence(marker)
    // Requires a header, an end marker after it, and the whole marker inside the array. For
    // example, 10 leading junk bytes and a marker at 5000 keep bytes 10 through 5004.
    require(startIndex >= 0 && endIndex > startIndex && endIndex + marker.size <= raw.size) { "Invalid PDF stream" }
    val safe = raw.copyOfRange(startIndex, endIndex + marker.size)
    // The trimmed stream must still be at least 1024 bytes long.
    require(safe.size >= 1024) { "Incomplete PDF stream" }
    return safe
}

private fun ByteArray.indexOfSequence(needle: ByteArray): Int {
    // An empty needle, or one longer than the array, counts as not found.
    if (needle.isEmpty() || needle.size > size) return -1
    // Brute-force scan that returns the first start position where every needle byte matches.
    for (index in 0..size - needle.size) {
        var matches = true
        for (offset in needle.indices) if (this[index + offset] != needle[offset]) { matches = false; break }
        if (matches) return index
    }
    return -1
}

private fun ByteArray.lastIndexOfSequence(needle: ByteArray): Int {
    if (needle.isEmpty() || needle.size > size) return -1
    // Scans backward from the last possible start, so the first match found is the last
    // occurrence.
    for (index in size - needle.size downTo 0) {
        var matches = true
        for (offset in needle.indices) if (this[index + offset] != needle[offset]) { matches = false; break }
        if (matches) return index
    }
    return -1
}

/** Reads the whole stream; more than limit bytes is an error. */
private fun java.io.InputStream.readBytesLimited(limit: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) return out.toByteArray()
        // Checked before writing, so a stream of exactly limit bytes passes, and one byte more
        // throws IllegalArgumentException.
        require(out.size() + read <= limit) { "Файл больше $limit байт" }
        out.write(buffer, 0, read)
    }
}

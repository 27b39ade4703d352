// Stand-in for com.google.mlkit.vision.text.TextRecognizer (ML Kit), which no reachable registry serves.
// Only process and close. It does real OCR: process() copies the bitmap's pixels (getPixels) into an 8-bit
// gray buffer, turned upright, and a background thread hands that raw buffer to Tesseract through tess4j
// (pom.xml; its BufferedImage path would also need leptonica under a name Debian 12 does not ship), which
// loads Debian's libtesseract (package libtesseract5, pulled in by tesseract-ocr) via JNA and reads the
// English model from $TESSDATA_PREFIX, else /usr/share/tesseract-ocr/5/tessdata (package tesseract-ocr-eng).
// Tesseract's text gives the structure: blocks are split at blank lines, lines at line breaks, elements at
// spaces. Any failure, a missing library included, fails the returned Task.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import net.sourceforge.tess4j.Tesseract

class TextRecognizer internal constructor() : Closeable {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "text-recognizer").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        try {
            val gray = grayUpright(image)
            worker.execute {
                val text = try { ocr(gray) } catch (e: Throwable) { return@execute task.fail(e as? Exception ?: IllegalStateException(e)) }
                task.succeed(text)
            }
        } catch (e: Exception) { task.fail(e) } // unreadable bitmap, or process() after close()
        return task
    }

    override fun close() = worker.shutdown()

    // ARGB pixels to one gray byte per pixel, turned upright (ML Kit's rotation is clockwise).
    private fun grayUpright(image: InputImage): Gray {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val quarter = image.rotationDegrees / 90
        val out = Gray(if (quarter % 2 == 0) w else h, if (quarter % 2 == 0) h else w)
        for (y in 0 until out.height) for (x in 0 until out.width) {
            val p = pixels[when (quarter) { 1 -> (h - 1 - x) * w + y; 2 -> (h - 1 - y) * w + w - 1 - x; 3 -> x * w + w - 1 - y; else -> y * w + x }]
            out.bytes.put(((((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000).toByte())
        }
        out.bytes.flip()
        return out
    }

    private class Gray(val width: Int, val height: Int) { val bytes: ByteBuffer = ByteBuffer.allocateDirect(width * height) }

    private fun ocr(image: Gray): Text {
        val tesseract = Tesseract().apply {
            setDatapath(System.getenv("TESSDATA_PREFIX") ?: "/usr/share/tesseract-ocr/5/tessdata")
            setLanguage("eng")
        }
        val blocks = tesseract.doOCR(image.width, image.height, image.bytes, 8, null, null).split(Regex("\\n\\s*\\n")).mapNotNull { block ->
            val lines = block.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
                Text.Line(line, line.split(Regex("\\s+")).map(Text::Element))
            }
            if (lines.isEmpty()) null else Text.TextBlock(lines.joinToString("\n") { it.text }, lines)
        }
        return Text(blocks)
    }
}

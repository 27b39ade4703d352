/*
 * Prepares vehicle photos and reads them on the device. `prepare` decodes a content Uri down to at
 * most 2200 px and builds two size-bounded JPEGs, one of the whole frame and one of a central
 * detail crop, plus a lighting or blur hint. It returns the scaled original bitmap without
 * recycling it. `recognize` runs ML Kit Latin text recognition, adding every block, line and word
 * string to one growing list that `PlateNumberRecognizer` searches for a plate, a known make and a
 * known model. When the plate or model is missing, it runs OCR again on fixed crops and adds their
 * text to the same list.
 */
package kz.torrovel.crm.recognition

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object LocalPhotoRecognition {
    fun prepare(context: Context, uri: Uri): PreparedPhoto {
        val decoded = decode(context, uri)
        val original = scale(decoded, 2_200)
        // `scale` returns the same instance when the bitmap is already small enough, so only a
        // separate downscaled copy lets `decoded` be recycled without destroying `original`.
        if (original !== decoded) decoded.recycle()
        // For example, 2200x1650 becomes 2048x1536 here.
        val ocrBitmap = scale(original, 2_048)
        val detail = vehicleDetailCrop(original)
        val hint = qualityHint(original)
        val sourceBytes = boundedJpeg(ocrBitmap, 84, 1_500_000)
        val detailBytes = boundedJpeg(detail, 88, 900_000)
        // `original` is not recycled because it goes into the returned `PreparedPhoto`.
        if (ocrBitmap !== original) ocrBitmap.recycle()
        detail.recycle()
        Log.i(
            "FenixRecognition",
            "prepared=${sourceBytes.size}B detail=${detailBytes.size}B qualityHint=${hint.isNotBlank()}",
        )
        return PreparedPhoto(
            original,
            sourceBytes,
            detailBytes,
            hint,
        )
    }

    suspend fun recognize(
        bitmap: Bitmap,
        knownMakes: List<String>,
        knownModels: List<KnownVehicleName> = emptyList(),
    ): LocalRecognition {
        val started = System.nanoTime()
        // A new client is made on each call and is closed in the outer finally, even when OCR
        // throws or the coroutine is cancelled.
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        var fallbackPasses = 0
        var modelPasses = 0
        try {
            val rawTexts = mutableListOf<String>()
            rawTexts += recognizeText(recognizer, bitmap)
            var plate = PlateNumberRecognizer.recognize(rawTexts)
            if (plate == null) {
                for (region in fallbackRegions(bitmap)) {
                    // Checking at the top of each pass re-reads the accumulated text, so the
                    // second band is skipped once the first band produced a plate.
                    if (PlateNumberRecognizer.recognize(rawTexts) != null) break
                    val cropped = cropForOcr(bitmap, region)
                    // The finally recycles the crop even if recognition throws.
                    rawTexts += try {
                        recognizeText(recognizer, cropped)
                    } finally {
                        cropped.recycle()
                    }
                    fallbackPasses++
                }
            }
            val detectedMake = PlateNumberRecognizer.detectKnownMake(rawTexts, knownMakes)
            val modelMatch = PlateNumberRecognizer.detectKnownModel(rawTexts, knownModels, detectedMake)
            // The extra detail-crop pass runs only when model names were supplied and none
            // matched. The first make guess narrows that model match.
            if (knownModels.isNotEmpty() && modelMatch == null) {
                val detailCrop = vehicleDetailCrop(bitmap)
                rawTexts += try {
                    recognizeText(recognizer, detailCrop)
                } finally {
                    detailCrop.recycle()
                }
                modelPasses++
            }
            // Plate, make and model are computed again from all accumulated text, because the
            // extra passes can add the missing tokens.
            plate = PlateNumberRecognizer.recognize(rawTexts)
            val make = PlateNumberRecognizer.detectKnownMake(rawTexts, knownMakes)
            val model = PlateNumberRecognizer.detectKnownModel(rawTexts, knownModels, make)
            // When no make text was found, the make of the matched model entry is used instead.
            val resolvedMake = if (make.isNotBlank()) make else model?.make.orEmpty()
            Log.i(
                "FenixRecognition",
                "localMs=${(System.nanoTime() - started) / 1_000_000} " +
                    "fallbackPasses=$fallbackPasses badgePasses=$modelPasses " +
                    "plateFound=${plate != null} makeFound=${resolvedMake.isNotBlank()} " +
                    "modelFound=${model != null}",
            )
            return LocalRecognition(
                plate,
                resolvedMake,
                model?.model.orEmpty(),
            )
        } finally {
            recognizer.close()
        }
    }

    private suspend fun recognizeText(
        recognizer: TextRecognizer,
        bitmap: Bitmap,
    ): List<String> = suspendCancellableCoroutine { continuation ->
        val task = recognizer.process(InputImage.fromBitmap(bitmap, 0))
        // The `isActive` guards drop a result or error that arrives after cancellation, so a
        // finished continuation is not resumed.
        task.addOnSuccessListener { visionText ->
            if (continuation.isActive) {
                val values = mutableListOf<String>()
                // Each piece of text is added three times, as a block, as a line and as single
                // words. Matchers can then see whole lines and separate tokens alike.
                visionText.textBlocks.forEach { block ->
                    values += block.text
                    block.lines.forEach { line ->
                        values += line.text
                        line.elements.forEach { element -> values += element.text }
                    }
                }
                continuation.resume(values)
            }
        }
        task.addOnFailureListener { error ->
            if (continuation.isActive) continuation.resumeWithException(error)
        }
    }

    /**
     * These are two full-width bands inside 5% side margins, covering 30–80% and 45–95% of the
     * height. On a 2000x1500 frame they are (100,450,1900,1200) and (100,675,1900,1425).
     */
    private fun fallbackRegions(source: Bitmap): List<Rect> = listOf(
        Rect(source.width / 20, source.height * 3 / 10, source.width * 19 / 20, source.height * 4 / 5),
        Rect(source.width / 20, source.height * 9 / 20, source.width * 19 / 20, source.height * 19 / 20),
    )

    private fun cropForOcr(source: Bitmap, rect: Rect): Bitmap {
        val cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height())
        val longestSide = maxOf(cropped.width, cropped.height)
        // A crop is enlarged up to twice its size but never past 2200 px. A 1800 px band gives
        // min(2200, 3600) = 2200 and is upscaled. A crop whose longest side is already 2200 or
        // more is returned unchanged.
        val targetSide = minOf(2_200, longestSide * 2)
        if (targetSide <= longestSide) return cropped
        val scaled = scaleTo(cropped, targetSide)
        cropped.recycle()
        return scaled
    }

    private fun vehicleDetailCrop(source: Bitmap): Bitmap {
        // The detail area keeps 5–95% of the width and 20–80% of the height.
        val rect = Rect(
            source.width / 20,
            source.height / 5,
            source.width * 19 / 20,
            source.height * 4 / 5,
        )
        val cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height())
        val scaled = scale(cropped, 1_800)
        if (scaled !== cropped) cropped.recycle()
        return scaled
    }

    private fun decode(context: Context, uri: Uri): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            // The software allocator gives a bitmap whose pixels can be read by `getPixel` and
            // `compress`. The sample size is the floor of side/2200, so a 5000 px side gives 2 and
            // 2500 px, which `scale` then reduces to 2200.
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val sourceSide = maxOf(info.size.width, info.size.height)
                if (sourceSide > 2_200) {
                    decoder.setTargetSampleSize((sourceSide / 2_200F).toInt().coerceAtLeast(1))
                }
            }
        }
        // The bounds-only pass reads the dimensions without allocating pixels. The stream is
        // opened a second time below because this pass consumes it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // The sample doubles until the longest side fits 2200. For example, 4000 px gives 2 and
        // 2000 px, and 9000 px gives 8 and 1125 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2_200) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: error("Не удалось прочитать фотографию.")
    }

    private fun scale(source: Bitmap, maxDimension: Int): Bitmap {
        if (maxOf(source.width, source.height) <= maxDimension) return source
        return scaleTo(source, maxDimension)
    }

    private fun scaleTo(source: Bitmap, targetDimension: Int): Bitmap {
        // The ratio comes from the longest side, so the aspect ratio is kept. For example,
        // 4000x3000 scaled to 2200 gives 0.55 and 2200x1650.
        val ratio = targetDimension.toFloat() / maxOf(source.width, source.height)
        return Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).toInt(),
            (source.height * ratio).toInt(),
            true,
        )
    }

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray = ByteArrayOutputStream().use { stream ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream))
        stream.toByteArray()
    }

    private fun boundedJpeg(bitmap: Bitmap, preferredQuality: Int, maxBytes: Int): ByteArray {
        var bytes = jpeg(bitmap, preferredQuality)
        // There are at most three encodings. If quality 62 still exceeds `maxBytes`, those bytes
        // are returned anyway.
        if (bytes.size > maxBytes) bytes = jpeg(bitmap, 74)
        if (bytes.size > maxBytes) bytes = jpeg(bitmap, 62)
        return bytes
    }

    // Samples a pixel grid for average brightness and horizontal contrast.
    private fun qualityHint(bitmap: Bitmap): String {
        // The step is at least 6 px and grows with the image. A short side of 1650 gives a step of
        // 9.
        val step = maxOf(6, minOf(bitmap.width, bitmap.height) / 180)
        var brightnessTotal = 0L
        var edgeTotal = 0L
        var samples = 0
        var y = step
        // The one-step margin keeps the right-hand neighbour at x + step inside the bitmap.
        while (y < bitmap.height - step) {
            var x = step
            while (x < bitmap.width - step) {
                val color = bitmap.getPixel(x, y)
                // Luma uses integer weights 30/59/11 out of 100 on the red, green and blue
                // channels.
                val luma = (((color shr 16) and 0xff) * 30 + ((color shr 8) and 0xff) * 59 + (color and 0xff) * 11) / 100
                val rightColor = bitmap.getPixel(x + step, y)
                val rightLuma = (((rightColor shr 16) and 0xff) * 30 + ((rightColor shr 8) and 0xff) * 59 + (rightColor and 0xff) * 11) / 100
                brightnessTotal += luma
                edgeTotal += kotlin.math.abs(luma - rightLuma)
                samples++
                x += step
            }
            y += step
        }
        // A bitmap too small to fit any sample gives no hint.
        if (samples == 0) return ""
        val averageBrightness = brightnessTotal / samples
        val averageEdge = edgeTotal / samples
        // Darkness is checked first, then glare, then low contrast. An empty string means no
        // warning, which `prepare` logs as `qualityHint=false`.
        return when {
            averageBrightness < 35 -> "Фотография тёмная. Включите свет, чтобы были видны номер и шильдики."
            averageBrightness > 225 -> "На фото много света. Уберите блик с номера и шильдиков."
            averageEdge < 9 -> "Фото может быть размыто. Снимите номер и шильдики ближе."
            else -> ""
        }
    }
}

package kz.torrovel.crm.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/** The photo types customer-media takes, and the largest photo it takes. */
private val customerPhotoTypes = mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp")
internal const val CUSTOMER_PHOTO_LIMIT = 10 * 1024 * 1024

/** The photo's type by its first bytes: JPEG, PNG or WebP, else null. */
internal fun customerPhotoType(bytes: ByteArray): String? {
    fun at(offset: Int, vararg values: Int) = bytes.size >= offset + values.size && values.indices.all { bytes[offset + it] == values[it].toByte() }
    return when {
        at(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        at(0, 0x89, 0x50, 0x4E, 0x47) -> "image/png"
        at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
        else -> null
    }
}

/** Why a picked file can't be a client's or vehicle's photo, or null when it can. */
internal fun customerPhotoProblem(type: String?, size: Int): String? = when {
    type !in customerPhotoTypes -> "Выберите фото в формате JPEG, PNG или WebP."
    size <= 0 -> "Файл пуст."
    size > CUSTOMER_PHOTO_LIMIT -> "Фото больше 10 МБ."
    else -> null
}

/** A button that picks a photo and adds it to customer-media with these fields (kind, customer_id, id); onDone gets the message. */
@Composable
internal fun CustomerMediaAdd(api: MobileApi, bearer: String, branch: Long, fields: Map<String, String>, label: String, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            busy = true
            try { onDone(uploadCustomerPhoto(context, api, bearer, branch, fields, uri)) } finally { busy = false }
        }
    }
    TextButton(onClick = { pick.launch("image/*") }, enabled = !busy) { Text(if (busy) "Загружаем фото…" else label) }
}

/** Reads the picked photo (at most one byte over the limit), tells its type by its bytes, and sends it. */
internal suspend fun uploadCustomerPhoto(context: Context, api: MobileApi, bearer: String, branch: Long, fields: Map<String, String>, uri: Uri): String {
    val bytes = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readNBytes(CUSTOMER_PHOTO_LIMIT + 1) } }.getOrDefault(ByteArray(0))
    }
    return uploadCustomerPhoto(api, bearer, branch, fields, customerPhotoType(bytes), bytes)
}

internal suspend fun uploadCustomerPhoto(api: MobileApi, bearer: String, branch: Long, fields: Map<String, String>, type: String?, bytes: ByteArray): String {
    customerPhotoProblem(type, bytes.size)?.let { return it }
    return try {
        val parts = (fields + ("action" to "upload") + ("operation_id" to UUID.randomUUID().toString())).mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        val photo = MultipartBody.Part.createFormData("photo", "photo." + customerPhotoTypes.getValue(type!!), bytes.toRequestBody(type.toMediaType()))
        val out = api.saveCustomerMedia(bearer, branch, parts, photo)
        if (text(out, "ok") == "true") text(out, "message").ifBlank { "Фото добавлено" } else text(out, "error")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        (exception as? HttpException)?.let { e -> runCatching { text(JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject, "error") }.getOrNull() }
            .orEmpty().ifBlank { "Фото не отправлено. Проверьте связь и повторите." }
    }
}

/*
 * Sends the signed-in user's pending outbox rows to the server one at a time and records an
 * outcome for each row. flush holds a shared mutex while it restores the session and builds a
 * scope key from the organization and user ids. It then decodes each pending row of that scope
 * into field pairs and swaps references to earlier rows for the ids those rows received. Rows
 * without a native screen are posted as web forms, with an optional company photo upload. Other
 * rows go to a native save call, or a multipart tire-storage call. Client errors mark a row
 * rejected, while other failures stop the pass and ask the worker to retry.
 */
package kz.torrovel.crm.data

import android.content.Context
import androidx.work.ListenableWorker
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

object NativeOutboxSync {
    /**
     * Holding this lock for the whole flush keeps two concurrent calls from walking the same
     * pending rows at once.
     */
    private val mutex = Mutex()

    /**
     * Returns the fields with each queue_ref or session_ref replaced by the matching id stored for
     * the referenced row. Returns null while that row has no stored id, and the caller then skips
     * the current row. If the referenced row was rejected, the current row is rejected too.
     * Example: queue_ref=abc whose stored queue_id is 57 becomes queue_id=57.
     */
    private fun resolveReferences(
        db: WebOutbox,
        owner: String,
        row: WebPending,
        fields: List<Pair<String, String>>
    ): List<Pair<String, String>>? {
        val list = fields.toMutableList()
        for ((refKey, idKey) in listOf("queue_ref" to "queue_id", "session_ref" to "session_id")) {
            // The last pair with this key wins, and a blank reference counts as no reference.
            val ref = list.lastOrNull { it.first == refKey }?.second?.ifBlank { null } ?: continue
            val value = db.result(owner, row.branch, ref, idKey)
            if (value == null) {
                if (db.outcome(owner, row.branch, ref) == "rejected") {
                    db.rejected(row.id, "Предыдущее действие не принято сервером. Сначала исправьте его в очереди отправки.")
                }
                return null
            }
            // Both the reference and any earlier id pair are removed, so exactly one idKey pair
            // remains after the append.
            list.removeAll { it.first == refKey || it.first == idKey }
            list += idKey to value
        }
        return list
    }

    suspend fun flush(context: Context): ListenableWorker.Result = mutex.withLock {
        // With no stored session or no access token, the call reports success, so the worker is
        // not rescheduled.
        val current = SessionStore(context).restoreSession() ?: return@withLock ListenableWorker.Result.success()
        // A missing organization or user turns into the text "null" in this key.
        val scope = "${current.organization?.id}:${current.user?.id}"
        val token = current.tokens?.accessToken ?: return@withLock ListenableWorker.Result.success()
        val api = ApiFactory.create()
        WebOutbox(context).use { outbox ->
            for (row in outbox.pending(scope)) {
                try {
                    val fields = resolveReferences(outbox, scope, row, NativeRules.decode(row.form)) ?: continue
                    // Photo entries hold local file paths, and an absent entry gives an empty
                    // string.
                    val companyPhoto = fields.lastOrNull { it.first == "company_photo_path" }?.second ?: ""
                    val tirePhoto = fields.lastOrNull { it.first == "tire_photo_path" }?.second ?: ""
                    val clean = fields.filter { it.first !in setOf("company_photo_path", "tire_photo_path") }
                    // toMap keeps the last value when a key appears more than once.
                    val resolved = clean.toMap()
                    val screen = resolved["native_screen"]
                    if (screen == null) {
                        // Rows without a native screen are replayed as url-encoded web forms
                        val body = clean.joinToString("&") {
                            URLEncoder.encode(it.first, "UTF-8") + "=" + URLEncoder.encode(it.second, "UTF-8")
                        }
                        // The photo is checked before the form is sent, so the form is not
                        // submitted when its required photo is already missing.
                        if (companyPhoto.isNotBlank() && !File(companyPhoto).isFile) {
                            outbox.rejected(row.id, "Обязательная фотография компании не найдена на телефоне.")
                            continue
                        }
                        val response = api.webSync("Bearer $token", row.branch, WebSyncBody(body))
                        if (!response.ok) {
                            outbox.rejected(row.id, readableOutboxError(response.error ?: response.message ?: "Проверьте заявку"))
                            continue
                        }
                        if (companyPhoto.isNotBlank()) {
                            val file = File(companyPhoto)
                            // A failed check throws, and the generic handler below turns that into
                            // a retry of the whole pass.
                            check(file.isFile) { "Обязательная фотография компании не найдена на телефоне." }
                            val photo = MultipartBody.Part.createFormData("photo", file.name, file.asRequestBody("image/jpeg".toMediaType()))
                            val queueId = checkNotNull(response.queueId) { "Сервер не вернул номер заявки" }
                            val upload = api.uploadPhoto(
                                "Bearer $token",
                                queueId.toString().toRequestBody("text/plain".toMediaType()),
                                photo
                            )
                            check(upload.ok) { upload.error ?: upload.message ?: "Не удалось отправить фотографию компании" }
                            // The local photo is deleted only after the server confirms the
                            // upload.
                            file.delete()
                        }
                        // The returned ids are stored so that later rows which reference this one
                        // can resolve in resolveReferences.
                        outbox.accepted(scope, row, buildMap<String, String> {
                            response.queueId?.let { put("queue_id", it.toString()) }
                            response.sessionId?.let { put("session_id", it.toString()) }
                        })
                        continue
                    }
                    if (!NativeRules.queuedApiAction(screen, resolved["action"])) {
                        outbox.rejected(row.id, "Этот вид операции не поддерживается.")
                        continue
                    }
                    val payload = if (screen == "tire-storage" && resolved["action"] == "create_intake") {
                        val file = File(tirePhoto)
                        if (!file.isFile) {
                            outbox.rejected(row.id, "Обязательная фотография комплекта шин не найдена на телефоне.")
                            continue
                        }
                        // The media type comes from the extension, so "SET.PNG" gives image/png,
                        // and any other or missing extension falls back to image/jpeg.
                        val type = when (file.extension.lowercase(Locale.ROOT)) {
                            "png" -> "image/png"
                            "webp" -> "image/webp"
                            else -> "image/jpeg"
                        }
                        val photo = MultipartBody.Part.createFormData("photo", file.name, file.asRequestBody(type.toMediaType()))
                        // These two internal keys are dropped before the request, and each
                        // remaining value becomes its own text part.
                        val parts = resolved
                            .filterKeys { it != "native_screen" && it != "offline_branch_id" }
                            .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
                        api.saveTireStorage("Bearer $token", row.branch, parts, photo).also { result ->
                            if (result.get("ok")?.asBoolean == true) file.delete()
                        }
                    } else {
                        api.nativeSave(
                            "Bearer $token",
                            row.branch,
                            screen,
                            resolved.filterKeys { it != "native_screen" && it != "offline_branch_id" }
                        )
                    }
                    // Only a JSON ok equal to true counts as accepted, so a false or missing ok
                    // marks the row rejected.
                    if (payload.get("ok")?.asBoolean == true) {
                        outbox.accepted(scope, row, buildMap<String, String> {
                            // Copies each of these ids that the response carries with a non-null
                            // value.
                            for (key in listOf("queue_id", "session_id", "storage_id", "order_id", "order_no")) {
                                payload.get(key)?.takeUnless { it.isJsonNull }?.asString?.let { put(key, it) }
                            }
                        })
                    } else {
                        outbox.rejected(row.id, readableOutboxError(payload.get("error")?.takeUnless { it.isJsonNull }?.asString ?: "Проверьте оплату"))
                    }
                } catch (failure: HttpException) {
                    // Client errors reject the row; any other HTTP failure retries the whole batch later
                    if (failure.code() !in listOf(400, 403, 409, 422)) return@withLock ListenableWorker.Result.retry()
                    outbox.rejected(
                        row.id,
                        readableOutboxError(
                            failure.response()?.errorBody()?.string()?.take(4000) ?: "Проверьте заявку и права доступа"
                        )
                    )
                } catch (failure: CancellationException) {
                    // Cancellation is rethrown so that stopping the coroutine is not mistaken for
                    // a retryable failure.
                    throw failure
                } catch (failure: Exception) {
                    // Outcomes already recorded for earlier rows stay recorded, and the rest of
                    // the rows wait for the next run.
                    return@withLock ListenableWorker.Result.retry()
                }
            }
        }
        // Success is reported even when some rows were rejected or skipped during the pass.
        ListenableWorker.Result.success()
    }
}

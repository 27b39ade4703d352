/*
 * Sends edited tire-service tariffs to the server, reloads tariff data on success, and reports the
 * outcome through the message state. Busy brackets the whole call. An operation id kept per field
 * set lets a retry of the same fields reuse its id until a save succeeds.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi
import retrofit2.HttpException

private class TireTariffsSaveAction(
    private val ids: MutableMap<Map<String, String>, String>,
    private val fields: Map<String, String>,
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val busy: MutableState<Boolean>,
    private val edit: MutableState<JsonObject?>,
    private val data: MutableState<JsonObject?>,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        busy.value = true
        try {
            // For example, if a first attempt with fields F fails, F keeps id X, and saving F
            // again sends X once more; different fields get a fresh UUID.
            val operationId = ids.getOrPut(fields) { UUID.randomUUID().toString() }
            val response = api.nativeSave(bearer, branch, "tire-services", fields + ("operation_id" to operationId))
            // A reply without ok equal to "true" leaves the id and the edit in place; finally
            // still clears busy.
            if (text(response, "ok") != "true") {
                message.value = text(response, "error")
                return
            }
            // The id is dropped only after success, so a later save of the same fields starts a
            // new operation.
            ids.remove(fields)
            edit.value = null
            loadNativeTireTariffs(api, bearer, branch, data)
            message.value = text(response, "message")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only an HTTP error whose body parses as a JSON object yields its error text; any
            // other failure leaves the message empty, which triggers the fallback.
            message.value = (error as? HttpException)?.let { httpError -> runCatching { text(JsonParser.parseString(httpError.response()?.errorBody()?.string()).asJsonObject, "error") }.getOrNull() }.orEmpty()
            if (message.value.isBlank()) message.value = "Подтверждение не получено. Повторите сохранение — номер операции сохранён."
        } finally {
            busy.value = false
        }
    }
}

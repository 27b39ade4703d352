/*
 * Runs the company settings load as a coroutine body. It sets busy, calls load to fill data, then
 * clears error on success or puts the exception's message into error on failure.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

internal class CompanySettingsLoadAction(
	private val busy: MutableState<Boolean>,
	private val api: MobileApi,
	private val bearer: String,
	private val branch: Long,
	private val data: MutableState<JsonObject?>,
	private val error: MutableState<String>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            load(api, bearer, branch, data)
            error.value = ""
        } catch (e: CancellationException) {
            // Cancellation is passed on instead of being shown as an error
            throw e
        } catch (e: Exception) {
            error.value = message(e)
        } finally {
            // This runs on every exit, cancellation included, so busy does not stay true after the
            // load ends.
            busy.value = false
        }
    }
}

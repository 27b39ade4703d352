/*
 * Turns a reload request into a no-argument callback, keeping the coroutine scope, API, bearer,
 * branch and the busy, data and error holders until onReloadSettings is invoked.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kotlinx.coroutines.CoroutineScope

// Lambda: () -> Unit

class ReloadSettingsHandler(val scope: CoroutineScope, val api: MobileApi, val bearer: String, val branch: Long, val busy: MutableState<Boolean>, val data: MutableState<JsonObject?>, val error: MutableState<String?>) : Function0<Unit> {
  override operator fun invoke() {
    onReloadSettings(scope, api, bearer, branch, busy, data, error)
  }
}

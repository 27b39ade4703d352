/*
 * Wraps one settings load as a suspendable action, holding every argument the load needs until run
 * passes them to load.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal class LoadSettingsAction(private val api: MobileApi, private val bearer: String, private val branch: Long, private val busy: MutableState<Boolean>, private val data: MutableState<JsonObject?>, private val error: MutableState<String?>) {
  suspend fun run() {
    load(api, bearer, branch, busy, data, error)
  }
}

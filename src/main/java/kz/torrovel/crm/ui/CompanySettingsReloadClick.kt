/*
 * Wraps the reload handler as a no-argument callback. Each call passes the stored scope, states
 * and api inputs to onCompanySettingsReload and returns its result.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class CompanySettingsReloadClick(
	private val scope: CoroutineScope,
	private val busy: MutableState<Boolean>,
	private val api: MobileApi,
	private val bearer: String,
	private val branch: Long,
	private val data: MutableState<JsonObject?>,
	private val error: MutableState<String>
) : Function0<Any> {
    override fun invoke(): Any = onCompanySettingsReload(scope, busy, api, bearer, branch, data, error)
}

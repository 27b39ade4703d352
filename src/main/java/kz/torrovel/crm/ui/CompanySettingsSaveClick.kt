/*
 * Wraps the save handler as a no-argument callback. Each call passes the stored form values, item,
 * active flag, receipts and the api and state inputs to onCompanySettingsSave and returns its
 * result.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class CompanySettingsSaveClick(
	private val scope: CoroutineScope,
	private val values: SnapshotStateMap<String, String>,
	private val item: JsonObject,
	private val active: MutableState<Boolean>,
	private val receipts: Map<Map<String, String>, String>,
	private val api: MobileApi,
	private val bearer: String,
	private val branch: Long,
	private val busy: MutableState<Boolean>,
	private val editing: MutableState<JsonObject?>,
	private val deleting: MutableState<Boolean>,
	private val error: MutableState<String>,
	private val data: MutableState<JsonObject?>
) : Function0<Any> {
    /**
     * Nothing is copied here, so the handler reads the states' current contents at the moment of
     * the click.
     */
    override fun invoke(): Any = onCompanySettingsSave(scope, values, item, active, receipts, api, bearer, branch, busy, editing, deleting, error, data)
}

package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

// Small state readers and writers for the financial reports screen, plus a helper that builds the
// query map from the period, date range and company state.

private fun readPeriod(state: MutableState<String>): String = state.value
private fun readFrom(state: MutableState<String>): String = state.value
private fun readTo(state: MutableState<String>): String = state.value
private fun readCompanyId(state: MutableState<String>): String = state.value
private fun readResponse(state: MutableState<JsonObject>): JsonObject = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
/**
 * Assigning a new value makes Compose recompose whatever read this state.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Null passes through with no default, so callers must handle it.
 */
private fun readCache(state: MutableState<NativeCache?>): NativeCache? = state.value
private fun readSelection(state: MutableState<String?>): String? = state.value
private fun readToggle(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readJson(state: MutableState<JsonObject?>): JsonObject? = state.value
private fun readMedia(state: MutableState<PrivateMedia?>): PrivateMedia? = state.value

/**
 * Values are read once, when this is called, so the map is a snapshot and later state changes need
 * a new call. All four keys are always present, and empty strings are sent as they are rather than
 * dropped.
 */
private fun buildQuery(
    periodState: MutableState<String>,
    fromState: MutableState<String>,
    toState: MutableState<String>,
    companyIdState: MutableState<String>,
) = mapOf(
    "period" to readPeriod(periodState),
    "from" to readFrom(fromState),
    "to" to readTo(toState),
    "company_id" to readCompanyId(companyIdState),
)

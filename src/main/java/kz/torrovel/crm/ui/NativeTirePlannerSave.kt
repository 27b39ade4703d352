/*
 * Wraps the planner's save step by reordering its own parameters into the order
 * nativeTirePlannerContentSave expects, then appending the numeric id taken from the point object
 * and the edited fields.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.sync.Mutex

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * Parameter order here differs from the callee's, so a new parameter must be matched by name in
 * both signatures; toLong throws NumberFormatException when the point's "id" text is not a whole
 * number.
 */
suspend fun NativeTirePlannerSave(
    point: JsonObject,
    fields: Map<String, String>,
    gate: Mutex,
    busy: MutableState<Boolean>,
    cache: NativeCache,
    draft: MutableState<TireBookingDraft>,
    api: MobileApi,
    bearer: String,
    message: MutableState<String>,
    branch: Long,
    onlineOnly: Boolean,
    date: MutableState<String>,
    filter: MutableLongState,
    data: MutableState<JsonObject?>,
    form: MutableState<JsonObject?>
) {
    // The point's "id" is parsed here and handed to the planner's save step together with the edited fields.
    nativeTirePlannerContentSave(
        gate, busy, cache, draft, api, bearer, message, branch, onlineOnly,
        date, filter, data, form, point.text("id").toLong(), fields
    )
}

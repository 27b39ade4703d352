/*
 * Exposes a suspending load entry point that passes all of its arguments unchanged, in the same
 * order, to nativeTirePlannerContentLoad.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.sync.Mutex

import kz.torrovel.crm.data.MobileApi

/**
 * Must run in a coroutine; the mutable state holders are passed as references, so any writes the
 * callee makes reach the caller's Compose state.
 */
suspend fun NativeTirePlannerLoad(
    gate: Mutex, api: MobileApi, bearer: String, branch: Long, onlineOnly: Boolean,
    busy: MutableState<Boolean>, date: MutableState<String>, filter: MutableLongState,
    data: MutableState<JsonObject?>, message: MutableState<String>, form: MutableState<JsonObject?>
) = nativeTirePlannerContentLoad(gate, api, bearer, branch, onlineOnly, busy, date, filter, data, message, form)

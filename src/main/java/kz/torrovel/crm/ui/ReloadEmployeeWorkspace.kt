/*
 * Suspending entry point that reloads the employee workspace by passing every argument unchanged
 * to loadEmployeeWorkspace. It therefore shares the same mutex, state holders and cache as the
 * connection collector's reload.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.sync.Mutex

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

internal suspend fun reloadEmployeeWorkspace(loadMutex: Mutex, api: MobileApi, bearer: String?, branchId: MutableLongState, data: MutableState<JsonObject?>, cache: NativeCache, busy: MutableState<Boolean>, offline: MutableState<Boolean>, message: MutableState<String>) {
    loadEmployeeWorkspace(loadMutex, api, bearer, branchId, data, cache, busy, offline, message)
}

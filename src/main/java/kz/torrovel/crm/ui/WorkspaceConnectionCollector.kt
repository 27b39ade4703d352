/*
 * Collects connection status updates into Compose state and calls loadEmployeeWorkspace when the
 * status turns ONLINE while the offline flag is set. The collector holds the mutex, API, bearer
 * token, state holders and cache that the reload needs, and passes them through unchanged.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

import kz.torrovel.crm.data.ConnectionStatus
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

// Tracks the connection status and reloads the workspace once it is back online after working offline.
internal class WorkspaceConnectionCollector(
    private val connection: MutableState<ConnectionStatus>,
    private val offline: MutableState<Boolean>,
    private val loadMutex: Mutex,
    private val api: MobileApi,
    private val bearer: String?,
    private val branchId: MutableLongState,
    private val data: MutableState<JsonObject?>,
    private val cache: NativeCache,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) : FlowCollector<ConnectionStatus> {

    override suspend fun emit(value: ConnectionStatus) {
        // The status is stored first, for every emitted value, so the connection state is updated
        // even when no reload follows.
        connection.value = value
        // For example, ONLINE with offline false only updates connection, and any non-ONLINE
        // status never triggers a reload here.
        if (value == ConnectionStatus.ONLINE && offline.value) {
            loadEmployeeWorkspace(
                loadMutex,
                api,
                bearer,
                branchId,
                data,
                cache,
                busy,
                offline,
                message
            )
        }
    }
}

/*
 * Keeps a Compose state updated with the server connection status. In demo mode it sets OFFLINE
 * once and returns; otherwise it copies each status from a monitor's flow into the state while the
 * owner is at least started.
 */
package kz.torrovel.crm.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import kz.torrovel.crm.data.ConnectionStatus
import kz.torrovel.crm.data.ServerConnectionMonitor

internal class ConnectionStatusWatcher(
  private val demo: Boolean,
  private val context: Context,
  private val lifecycleOwner: LifecycleOwner,
  private val connectionStatus: MutableState<ConnectionStatus>,
) {
  suspend operator fun invoke() {
    if (demo) {
      connectionStatus.value = ConnectionStatus.OFFLINE
      return
    }
    val monitor = ServerConnectionMonitor(context)
    // Collection stops when the lifecycle falls below STARTED and restarts when it returns, so
    // invoke suspends until the lifecycle is destroyed.
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
      monitor.connectionStatuses().collect { connectionStatus.value = it }
    }
  }
}

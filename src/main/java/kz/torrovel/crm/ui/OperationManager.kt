package kz.torrovel.crm.ui

import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a screen's user-started work one at a time per key: a key already running ignores the new
 * request. The running keys are Compose state, so opBusy recomposes the buttons that read it.
 */
internal object OperationManager {
    val running = mutableStateListOf<String>()

    fun run(key: String, scope: CoroutineScope, block: suspend () -> Unit) {
        if (key in running) return
        running += key
        scope.launch {
            try {
                block()
            } finally {
                running -= key
            }
        }
    }
}

/** Whether work under key is running now. */
internal fun opBusy(key: String): Boolean = key in OperationManager.running

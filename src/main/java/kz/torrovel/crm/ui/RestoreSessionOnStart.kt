/*
 * Loads the stored session into Compose state at startup, then ends loading.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.SessionStore

internal suspend fun restoreSessionOnStart(
    sessionStore: SessionStore,
    session: MutableState<LoginResponse?>,
    isLoading: MutableState<Boolean>,
) {
    val saved = sessionStore.restoreSession()
    session.value = saved
    // Cleared last, so code that checks isLoading, such as bindCrmPushIfReady, sees the restored
    // session.
    isLoading.value = false
}

/*
 * Clears local push data, the stored session and the authenticator. It then resets the Compose
 * state so the UI has no session.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.SessionAuthenticator
import kz.torrovel.crm.data.SessionStore
import kz.torrovel.crm.sync.CrmPush

internal suspend fun clearSessionOnLogout(
    context: Context,
    sessionStore: SessionStore,
    session: MutableState<LoginResponse?>,
    isDemo: MutableState<Boolean>,
) {
    CrmPush.clearLocal(context)
    sessionStore.clearSession()
    SessionAuthenticator.clear()
    session.value = null
    // The demo flag is reset as well.
    isDemo.value = false
}

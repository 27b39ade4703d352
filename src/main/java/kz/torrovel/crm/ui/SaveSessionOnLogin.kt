/*
 * Saves a login response with its organization slug, then sets it as the Compose session.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.SessionStore

internal suspend fun saveSessionOnLogin(
    sessionStore: SessionStore,
    response: LoginResponse,
    session: MutableState<LoginResponse?>,
) {
    // A null organization or slug is saved as an empty string.
    sessionStore.save(response, response.organization?.slug.orEmpty())
    session.value = response
}

/*
 * Stores a login response with its organization slug, using an empty string when that is absent.
 * It then makes the response the Compose session.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.SessionStore

private suspend fun saveSessionFromSettings(
    sessionStore: SessionStore,
    response: LoginResponse,
    session: MutableState<LoginResponse?>,
) {
    sessionStore.save(response, response.organization?.slug.orEmpty())
    session.value = response
}

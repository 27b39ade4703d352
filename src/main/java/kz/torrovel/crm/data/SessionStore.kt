/*
 * Stores the login tokens, organization slug, serialized login response and brand profile JSON in
 * one Preferences DataStore. Every read takes the first emitted snapshot. save writes the tokens
 * and session together. clearSession removes only those three keys and keeps the organization and
 * brand, so lockOrganization fills the slug only when none is stored. snapshot and restoreSession
 * read back what save wrote.
 */
package kz.torrovel.crm.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import kotlinx.coroutines.flow.first

class SessionStore(private val context: Context) {
    private val access = stringPreferencesKey("access_token")
    private val refresh = stringPreferencesKey("refresh_token")
    private val org = stringPreferencesKey("organization_slug")
    private val session = stringPreferencesKey("login_session_json")
    private val brand = stringPreferencesKey("brand_profile_json")

    suspend fun save(loginSession: LoginResponse, organizationSlug: String) {
        // A response without tokens writes nothing, so any earlier session stays intact.
        val tokens = loginSession.tokens ?: return
        context.sessionDataStore.edit {
            it[access] = tokens.accessToken
            it[refresh] = tokens.refreshToken
            it[org] = organizationSlug
            it[session] = Gson().toJson(loginSession)
        }
    }

    suspend fun lockOrganization(organizationSlug: String): Preferences =
        context.sessionDataStore.edit { preferences ->
            if (preferences[org].isNullOrBlank()) {
                preferences[org] = organizationSlug
            }
        }

    suspend fun organization(): String = context.sessionDataStore.data.first()[org].orEmpty()

    suspend fun saveBrandProfile(json: String): Preferences =
        context.sessionDataStore.edit { it[brand] = json }

    suspend fun brandProfile(): String = context.sessionDataStore.data.first()[brand].orEmpty()

    suspend fun clearSession(): Preferences =
        context.sessionDataStore.edit {
            it.remove(access)
            it.remove(refresh)
            it.remove(session)
        }

    suspend fun restoreSession(): LoginResponse? {
        val raw = context.sessionDataStore.data.first()[session] ?: return null
        // Malformed or incompatible JSON yields null instead of throwing.
        return runCatching { Gson().fromJson(raw, LoginResponse::class.java) }.getOrNull()
    }

    suspend fun snapshot(): Triple<String, String, String>? {
        val preferences = context.sessionDataStore.data.first()
        // If either token is missing the result is null, while a missing organization becomes an
        // empty string.
        val currentAccess = preferences[access] ?: return null
        val currentRefresh = preferences[refresh] ?: return null
        val currentOrg = preferences[org].orEmpty()
        return Triple(currentAccess, currentRefresh, currentOrg)
    }
}

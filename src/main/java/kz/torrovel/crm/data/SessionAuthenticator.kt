/*
 * Refreshes the session's tokens when the API host rejects a request, then retries that request
 * with the new bearer token. All instances share the companion's lock, refresh client and alias
 * map, so refreshes across the process run one at a time. Each refresh records the replaced access
 * tokens as aliases of the new one. A request that carried an outdated token can then be retried,
 * and current() can map a held token to its newest replacement.
 */
package kz.torrovel.crm.data

import android.content.Context
import com.google.gson.Gson
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import org.json.JSONObject

class SessionAuthenticator(
    private val context: Context,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // While one challenge reads, refreshes and saves under this lock, a second waits and then
        // finds the saved tokens instead of refreshing again.
        synchronized(lock) {
            val apiBaseUrl = ApiFactory.BASE_URL.toHttpUrl()
            val requestUrl = response.request.url
            if (
                requestUrl.host != apiBaseUrl.host ||
                requestUrl.port != apiBaseUrl.port ||
                requestUrl.scheme != apiBaseUrl.scheme
            ) {
                // Challenges from any other origin get no retry, so tokens are only resent to the
                // API host.
                return null
            }

            // A prior response means the retried token was also refused, and giving up here stops
            // an endless loop.
            if (response.priorResponse != null) return null
            val requestHeader = response.request.header("Authorization") ?: return null
            // If the header lacks the prefix, the whole header value is compared as the token.
            val requestToken = requestHeader.removePrefix("Bearer ")

            return try {
                val store = SessionStore(context)
                val session = runBlocking { store.restoreSession() } ?: return null
                val currentTokens = session.tokens ?: return null

                // The token was already refreshed by another request; retry with the current one.
                if (currentTokens.accessToken != requestToken) {
                    val alias = aliases[requestToken]
                    // A stale token is retried only when it is known to have been replaced by the
                    // stored one.
                    if (alias == currentTokens.accessToken) {
                        return response.request.newBuilder()
                            .header("Authorization", "Bearer ${currentTokens.accessToken}")
                            .build()
                    }
                    return null
                }

                val payload = JSONObject()
                    .put("refresh_token", currentTokens.refreshToken)
                    .toString()
                val request = Request.Builder()
                    .url("${ApiFactory.BASE_URL}refresh.php")
                    .post(payload.toRequestBody("application/json".toMediaType()))
                    .build()

                // This client has no authenticator of its own, so a refused refresh returns null
                // here instead of calling this method again.
                refreshClient.newCall(request).execute().use { refreshResponse ->
                    if (!refreshResponse.isSuccessful) return null
                    val data = JSONObject(refreshResponse.body?.string() ?: "{}")
                    // A missing body becomes an empty object, which fails this check.
                    if (!data.optBoolean("ok")) return null

                    val nextTokens = Gson().fromJson(
                        data.getJSONObject("tokens").toString(),
                        TokenSet::class.java,
                    )
                    runBlocking {
                        store.save(
                            session.copy(tokens = nextTokens),
                            session.organization?.slug.orEmpty(),
                        )
                    }

                    // Point every old token that mapped to the replaced one at the new access token.
                    val aliasesToUpdate = aliases.filterValues { it == requestToken }.keys
                    aliasesToUpdate.forEach { aliases[it] = nextTokens.accessToken }
                    // For example, after A is refreshed to B and then B to C, both A and B map to
                    // C, so current(A) returns C.
                    aliases[requestToken] = nextTokens.accessToken

                    response.request.newBuilder()
                        .header("Authorization", "Bearer ${nextTokens.accessToken}")
                        .build()
                }
            } catch (e: Exception) {
                // Any network, parsing or storage failure means no retry, and the failing response
                // goes back to the caller.
                null
            }
        }
    }

    companion object {
        private val lock = Any()
        private val refreshClient = OkHttpClient.Builder()
            .callTimeout(Duration.ofSeconds(20))
            .build()
        private val aliases = ConcurrentHashMap<String, String>()

        /**
         * A token with no recorded replacement is returned unchanged.
         */
        fun current(token: String): String = aliases[token] ?: token

        fun clear() {
            aliases.clear()
        }
    }
}

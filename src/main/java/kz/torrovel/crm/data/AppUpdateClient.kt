/*
 * Asks an update feed on the API's host for the latest official release, using the installed
 * channel and SDK, and passes the body to AppUpdateRules.parse. Its client comes from the shared
 * ApiFactory client but has no authenticator, does not follow redirects and stops after 8 seconds.
 * Any non-success status throws IOException.
 */
package kz.torrovel.crm.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class AppUpdateClient(private val installed: InstalledAppRelease) {
    private val client by lazy {
        ApiFactory.httpClient().newBuilder()
            .authenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    suspend fun latest(): OfficialAppRelease? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            // The update feed sits at the root of the API's host.
            .url(ApiFactory.BASE_URL.toHttpUrl().resolve("/apk-update.php?channel=${installed.channel}&sdk=${installed.sdk}")!!)
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful || response.body == null) throw IOException("Update service unavailable")
            val body = response.body!!
            // Reject responses over 64 KiB, whether or not a length is declared.
            if (body.contentLength() > 64 * 1024L) throw IOException("Update response too large")
            val source = body.source()
            source.request(64 * 1024L + 1)
            // Asking for one byte past the limit lets a body of exactly 64 KiB through, while
            // anything larger leaves more than 64 KiB in the buffer.
            if (source.buffer.size > 64 * 1024L) throw IOException("Update response too large")
            AppUpdateRules.parse(source.readUtf8())
        }
    }
}

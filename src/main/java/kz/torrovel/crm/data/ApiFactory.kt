/*
 * Provides one lazily built OkHttpClient and Retrofit MobileApi that the whole app shares.
 * initialize stores a SessionAuthenticator tied to the application context and drops both caches,
 * so the next httpClient or create call rebuilds them with it. A client built before initialize
 * has no authenticator. buildApi takes its client from httpClient, so the API and other callers
 * share one dispatcher and connection pool.
 */
package kz.torrovel.crm.data

import android.content.Context
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    /**
     * The system property fenix.server (e.g. "http://127.0.0.1:8080") points the app at another
     * server; the API lives under /api/mobile/v1/ on it.
     */
    internal val BASE_URL = System.getProperty("fenix.server")?.let { "$it/api/mobile/v1/" }
        ?: "https://api.example/api/mobile/v1/"

    /**
     * Read only when a client is built; while null, the client gets no authenticator.
     */
    @Volatile private var authenticator: Authenticator? = null
    @Volatile private var client: OkHttpClient? = null
    @Volatile private var api: MobileApi? = null

    fun initialize(context: Context) {
        authenticator = SessionAuthenticator(context.applicationContext)
        // Clearing the caches forces a rebuild with the new authenticator; instances already
        // handed out keep the old setup.
        client = null
        api = null
    }

    /**
     * The second null check inside synchronized stops two racing threads from each building an
     * instance.
     */
    fun create(): MobileApi = api ?: synchronized(this) {
        api ?: buildApi().also { api = it }
    }

    internal fun httpClient(): OkHttpClient = client ?: synchronized(this) {
        client ?: buildClient().also { client = it }
    }

    private fun buildClient(): OkHttpClient {
        val dispatcher = Dispatcher().apply {
            maxRequests = 32
            maxRequestsPerHost = 8
        }
        // The timing interceptor is added first, so it wraps the token-swap interceptor; the 25 s
        // call timeout bounds the whole call, retries included.
        return OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
            .connectTimeout(Duration.ofSeconds(4))
            .readTimeout(Duration.ofSeconds(20))
            .writeTimeout(Duration.ofSeconds(20))
            .callTimeout(Duration.ofSeconds(25))
            .retryOnConnectionFailure(true)
            .addInterceptor(TimingInterceptor())
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    val header = request.header("Authorization")
                    // The prefix check is case-sensitive; a missing header or any other scheme
                    // passes through untouched.
                    if (header == null || !header.startsWith("Bearer ")) {
                        return chain.proceed(request)
                    }

                    // Swap the request's bearer token for the session's current one.
                    val current = SessionAuthenticator.current(header.removePrefix("Bearer "))
                    return chain.proceed(
                        request.newBuilder()
                            .header("Authorization", "Bearer $current")
                            .build()
                    )
                }
            })
            .apply { ApiFactory.authenticator?.let { authenticator(it) } }
            .build()
    }

    /**
     * The buffered JSON converter is listed before Gson, so Retrofit offers it each type first.
     */
    private fun buildApi(): MobileApi = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(httpClient())
        .addConverterFactory(BufferedJsonObjectConverterFactory)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MobileApi::class.java)
}

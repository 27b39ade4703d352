/*
 * Declares the backend endpoints as Retrofit suspend functions that return Gson-mapped models, a
 * raw JsonObject or a ResponseBody. Every call except health, companies and the three login calls
 * sends the Authorization header, and most of those also send a branch_id query. The bearer string
 * is sent exactly as given, so the caller must add any scheme prefix. native-screen.php serves
 * several screens, selected by the screen query: GET reads, form POST saves, streamed GET exports,
 * and multipart POSTs fix the screen in the path. Retrofit generates the implementation.
 */
package kz.torrovel.crm.data

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
* Retrofit interface of the mobile backend.
*
* [bearer] is the `Authorization` header value. `companies()`, `health()` and the login
* endpoints take no bearer.
*/
interface MobileApi {
    /**
     * Takes no header or query, so it can be called before any token exists.
     */
    @GET("health.php") suspend fun health(): HealthResponse

    @GET("companies.php") suspend fun companies(): CompaniesResponse

    @POST("login.php") suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Shares LoginResponse with login, so callers read requiresOrganization, identityToken and
     * memberships the same way after any of the three calls.
     */
    @POST("identity-login.php")
    suspend fun identityLogin(@Body body: IdentityLoginRequest): LoginResponse

    @POST("identity-select.php")
    suspend fun identitySelect(@Body body: IdentitySelectRequest): LoginResponse

    @GET("app-config.php")
    suspend fun config(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
    ): MobileConfigResponse

    /**
     * q defaults to an empty string, and Retrofit still sends it as an empty q= parameter.
     */
    @GET("workspace.php")
    suspend fun workspace(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
        @Query("section") section: String,
        @Query("q") query: String = "",
    ): WorkspaceResponse

    /** Generic native screen fetch. */
    @GET("native-screen.php")
    suspend fun nativeScreen(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branch: Long,
        @Query("screen") screen: String,
        @QueryMap query: Map<String, String> = emptyMap(),
    ): JsonObject

    /**
     * Carries no body and sends everything as query parameters. theme defaults to dark.
     */
    @POST("native-open.php")
    suspend fun nativeOpen(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
        @Query("page") page: String,
        @Query("theme") theme: String = "dark",
    ): NativeBridgeResponse

    @GET("native-screen.php")
    @Streaming
    suspend fun nativeExport(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branch: Long,
        @Query("screen") screen: String,
        @QueryMap query: Map<String, String>,
    ): ResponseBody

    /** Generic native action save. */
    @FormUrlEncoded
    @POST("native-screen.php")
    suspend fun nativeSave(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branch: Long,
        @Query("screen") screen: String,
        @FieldMap fields: Map<String, String>,
    ): JsonObject

    /**
     * phone and plate both default to empty and plate_kind to kz, so every call sends all three
     * parameters.
     */
    @GET("client-lookup.php")
    suspend fun lookup(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branch: Long,
        @Query("phone") phone: String = "",
        @Query("plate") plate: String = "",
        @Query("plate_kind") kind: String = "kz",
    ): JsonObject

    @GET("dashboard.php")
    suspend fun dashboard(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
    ): DashboardResponse

    @GET("request.php")
    suspend fun requestForm(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
    ): RequestFormResponse

    /**
     * Returns AdminActionResponse, the same result type as adminAction, uploadPhoto and webSync.
     */
    @POST("request.php")
    suspend fun submitRequest(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
        @Body body: RequestSubmit,
    ): AdminActionResponse

    /**
     * The converter serialises the string map as a flat JSON object.
     */
    @POST("native-voice.php")
    suspend fun recognizeVoice(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branch: Long,
        @Body body: Map<String, String>,
    ): RecognitionResponse

    @Multipart
    @POST("intake-ai.php")
    suspend fun recognizePhoto(
        @Header("Authorization") bearer: String,
        @Part("plate_hint") plateHint: RequestBody,
        @Part photo: MultipartBody.Part,
        @Part vehicleDetail: MultipartBody.Part,
    ): RecognitionResponse

    /**
     * Retrofit appends branch_id to the screen query already fixed in the path. action and
     * operation_id go as text parts beside the logo file.
     */
    @Multipart
    @POST("native-screen.php?screen=branding")
    suspend fun saveLogo(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branch: Long,
        @Part("action") action: RequestBody,
        @Part("operation_id") operationId: RequestBody,
        @Part logo: MultipartBody.Part,
    ): JsonObject

    /**
     * Has no branch_id, and the fields map is sent as a JSON object body.
     */
    @POST("push-device.php")
    suspend fun pushDevice(
        @Header("Authorization") bearer: String,
        @Body fields: Map<String, String>,
    ): JsonObject

    /**
     * Sends the whole operations list as one JSON array in a single request.
     */
    @POST("sync.php")
    suspend fun sync(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
        @Body operations: List<SyncOperationRequest>,
    ): SyncResponse

    @GET("notifications.php")
    suspend fun notifications(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
    ): WashNotificationsResponse

    /**
     * Has no branch_id. queue_id is a text part sent alongside the photo part.
     */
    @Multipart
    @POST("photo.php")
    suspend fun uploadPhoto(
        @Header("Authorization") bearer: String,
        @Part("queue_id") queueId: RequestBody,
        @Part photo: MultipartBody.Part,
    ): AdminActionResponse

    @POST("web-sync.php")
    suspend fun webSync(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
        @Body body: WebSyncBody,
    ): AdminActionResponse

    /**
     * GET reads admin.php, and adminAction below posts to the same path to write.
     */
    @GET("admin.php")
    suspend fun adminData(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
    ): AdminDataResponse

    @POST("admin.php")
    suspend fun adminAction(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branchId: Long,
        @Body body: AdminActionRequest,
    ): AdminActionResponse

    @Multipart
    @POST("native-screen.php?screen=tire-storage")
    suspend fun saveTireStorage(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branch: Long,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part photo: MultipartBody.Part?,
    ): JsonObject

    /** A client's or vehicle's photo (customer-media), added from the client's card. */
    @Multipart
    @POST("native-screen.php?screen=customer-media")
    suspend fun saveCustomerMedia(
        @Header("Authorization") bearer: String,
        @Query("branch_id") branch: Long,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part photo: MultipartBody.Part,
    ): JsonObject
}

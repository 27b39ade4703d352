// Stand-in for the app's backend (NaRa CRM mobile API), used by tests and the start command.
// It keeps its state in memory, seeded from stubs/server/seed.json, and answers from that state.
package standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

internal val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
internal val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** A refusal: answered as the given status with {"ok":false,"error":message}. */
internal class Refusal(val status: Int, message: String) : Exception(message)
internal fun refuse(status: Int, text: String): Nothing = throw Refusal(status, text)

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> add(k.toString(), json(x)) } }
    is Iterable<*> -> JsonArray().apply { v.forEach { add(json(it)) } }
    else -> gson.toJsonTree(v)
}
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, json(v)) } }
internal fun JsonObject.str(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
internal fun JsonObject.num(k: String): Long = str(k).replace(',', '.').toBigDecimalOrNull()?.toLong() ?: 0L
internal fun JsonObject.dec(k: String): BigDecimal = str(k).replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO
internal fun JsonObject.objs(k: String): List<JsonObject> = getAsJsonArray(k)?.map { it.asJsonObject }.orEmpty()
internal fun JsonObject.ids(k: String): List<Long> = getAsJsonArray(k)?.map { it.asLong }.orEmpty()
internal fun JsonObject.put(k: String, v: Any?) = add(k, json(v))

/** The request being handled: method, endpoint name, query, body, headers. */
internal class Call(val ex: HttpExchange, val name: String, val query: Map<String, String>, val body: ByteArray) {
    val method: String = ex.requestMethod.uppercase()
    val contentType: String = ex.requestHeaders.getFirst("Content-Type").orEmpty()
    fun text() = String(body, Charsets.UTF_8)
    fun jsonBody(): JsonObject = runCatching { JsonParser.parseString(text()).asJsonObject }.getOrNull()
        ?: refuse(400, "Некорректный запрос")
    fun q(k: String) = query[k].orEmpty()
}

/** A signed-in user with the organization the token belongs to. */
internal class Ctx(val user: JsonObject, val org: JsonObject, val access: String)
private class Access(val userId: Long, var expiresAt: Long, val refresh: String)

class StandInServer(seed: File = File("stubs/server/seed.json")) {
    /** The whole state; arrays named like the seed's keys. */
    internal val db: JsonObject = JsonParser.parseString(seed.readText()).asJsonObject.also { resolveTimes(it) }
    private val accessTokens = mutableMapOf<String, Access>()
    private val refreshTokens = mutableMapOf<String, Long>()
    private val identityTokens = mutableMapOf<String, Pair<JsonObject, Long>>()
    internal val results = mutableMapOf<String, JsonObject>()
    private val log = mutableListOf<String>()
    private var offsetMs = 0L
    private var databaseDown = false
    private var server: HttpServer? = null
    private val random = SecureRandom()

    /** Starts on 127.0.0.1 at the given port (0 = a free port). */
    fun start(port: Int = 0): StandInServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    val port: Int get() = server?.address?.port ?: error("Сервер не запущен")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Every issued access token stops working at once: the next call gets 401 and the app must refresh. */
    @Synchronized fun expireAccessTokens() { accessTokens.values.forEach { it.expiresAt = 0 } }

    /** Ends every session: access and refresh tokens are dropped, so the app must sign in again. */
    @Synchronized fun revokeSessions() { accessTokens.clear(); refreshTokens.clear() }

    /** Moves the server's clock forward (wash timers, token expiry, "today"). */
    @Synchronized fun advanceClock(minutes: Long) { offsetMs += minutes * 60_000L }

    /** While down, health.php answers 503 {"ok":false,...} and every other endpoint 503. */
    @Synchronized fun setDatabaseDown(down: Boolean) { databaseDown = down }

    /** While unreachable, every connection is dropped unanswered, as when the phone can't reach the server. */
    @Volatile var unreachable = false

    /** When set, the first request whose line it matches is answered, and the database is down for every request after it. */
    @Volatile var downAfter: ((String) -> Boolean)? = null

    /** Publishes an app release to apk-update.php; returns its id (32 lowercase hex). */
    @Synchronized fun publishRelease(
        versionCode: Long, versionName: String, channel: String = "stable", minSdk: Int = 26,
        notes: String = "", size: Long = 25_000_000,
    ): String {
        require(channel == "stable" || channel == "beta") { "channel: stable | beta" }
        val id = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val sha = MessageDigest.getInstance("SHA-256").digest("$id:$versionCode".toByteArray()).joinToString("") { "%02x".format(it) }
        table("releases").add(obj("id" to id, "version_code" to versionCode, "version_name" to versionName, "channel" to channel,
            "min_sdk" to minSdk, "size" to size, "sha256" to sha, "notes" to notes))
        return id
    }

    /** Withdraws a release published by publishRelease. */
    @Synchronized fun dropRelease(id: String) { table("releases").removeAll { (it as JsonObject).str("id") == id } }

    /** A customer books a tire service online (a pending booking for tire-dashboard); returns its id. */
    @Synchronized fun addTireBooking(branchId: Long, startsAt: LocalDateTime, customer: String = "Онлайн-клиент"): Long {
        val id = nextId("tire_bookings")
        table("tire_bookings").add(obj("id" to id, "branch_id" to branchId, "status" to "pending", "customer" to customer,
            "phone" to "", "starts_at" to startsAt.format(TIME)))
        return id
    }

    /** "METHOD path?query" of every request received, oldest first. */
    @Synchronized fun requests(): List<String> = log.toList()

    /** A copy of the whole state as JSON text (queue, clients, orders, devices, operations, ...). */
    @Synchronized fun dump(): String = gson.toJson(db)

    // ---- state helpers ----
    internal fun table(name: String): JsonArray = db.getAsJsonArray(name) ?: JsonArray().also { db.add(name, it) }
    internal fun rows(name: String): List<JsonObject> = table(name).map { it.asJsonObject }
    internal fun nextId(name: String, key: String = "id"): Long = (rows(name).maxOfOrNull { it.num(key) } ?: 0L) + 1
    internal fun nowMs() = System.currentTimeMillis() + offsetMs
    internal fun now(): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMs()), ZoneId.systemDefault())
    internal fun stamp() = now().format(TIME)
    internal fun parseTime(s: String): LocalDateTime? = runCatching { LocalDateTime.parse(s.trim().replace(' ', 'T')) }.getOrNull()
    internal fun org(id: Long) = rows("organizations").firstOrNull { it.num("id") == id }
    internal fun user(id: Long) = rows("users").firstOrNull { it.num("id") == id }

    private fun resolveTimes(e: JsonElement) {
        val today = LocalDate.now()
        fun walk(x: JsonElement): JsonElement = when {
            x.isJsonObject -> x.also { o -> o.asJsonObject.entrySet().forEach { it.setValue(walk(it.value)) } }
            x.isJsonArray -> x.also { a -> val arr = a.asJsonArray; for (i in 0 until arr.size()) arr.set(i, walk(arr[i])) }
            x.isJsonPrimitive && x.asJsonPrimitive.isString -> {
                val m = Regex("(yesterday|today|tomorrow) (\\d\\d:\\d\\d)").matchEntire(x.asString)
                if (m == null) x else JsonPrimitive("${today.plusDays(listOf("yesterday", "today", "tomorrow").indexOf(m.groupValues[1]) - 1L)} ${m.groupValues[2]}:00")
            }
            else -> x
        }
        walk(e)
    }

    // ---- HTTP ----
    private fun handle(ex: HttpExchange) {
        if (unreachable) return ex.close()
        val (status, reply) = try {
            val raw = ex.requestURI.rawQuery.orEmpty()
            val query = decodeForm(raw).toMap()
            val body = ex.requestBody.readBytes()
            synchronized(this) {
                log += "${ex.requestMethod} ${ex.requestURI.rawPath}${if (raw.isEmpty()) "" else "?$raw"}"
                route(ex, ex.requestURI.rawPath, query, body).also { if (downAfter?.invoke(log.last()) == true) { downAfter = null; databaseDown = true } }
            }
        } catch (f: FileReply) {
            ex.responseHeaders.set("Content-Type", f.type)
            ex.sendResponseHeaders(200, f.bytes.size.toLong())
            ex.responseBody.use { it.write(f.bytes) }
            return
        } catch (r: Refusal) {
            r.status to obj("ok" to false, "error" to r.message)
        } catch (e: Exception) {
            500 to obj("ok" to false, "error" to "Внутренняя ошибка сервера: ${e.message}")
        }
        // A file (customer-media, identity-document) goes out as its own bytes and type.
        val file = reply.get("file_base64")?.asString
        val bytes = file?.let { java.util.Base64.getDecoder().decode(it) } ?: gson.toJson(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", if (file != null) reply.str("content_type") else "application/json; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-store")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, path: String, query: Map<String, String>, body: ByteArray): Pair<Int, JsonObject> {
        if (path == "/apk-update.php") return 200 to apkUpdate(Call(ex, "apk-update.php", query, body))
        val prefix = "/api/mobile/v1/"
        if (!path.startsWith(prefix)) refuse(404, "Страница не найдена")
        val call = Call(ex, path.removePrefix(prefix), query, body)
        if (call.name == "health.php") {
            return if (databaseDown) 503 to obj("ok" to false, "service" to "crm", "database" to "down", "database_ms" to 0.0)
            else 200 to obj("ok" to true, "service" to "crm", "database" to "ok", "database_ms" to 0.1)
        }
        if (databaseDown) refuse(503, "Сервер временно недоступен. Попробуйте позже")
        fun only(vararg methods: String) { if (call.method !in methods) refuse(405, "Метод не поддерживается") }
        return 200 to when (call.name) {
            "companies.php" -> { only("GET"); obj("ok" to true, "companies" to rows("organizations").map(::apiOrg), "error" to null) }
            "login.php" -> { only("POST"); login(call.jsonBody()) }
            "identity-login.php" -> { only("POST"); identityLogin(call.jsonBody()) }
            "identity-select.php" -> { only("POST"); identitySelect(call.jsonBody()) }
            "refresh.php" -> { only("POST"); refresh(call.jsonBody()) }
            else -> {
                if (call.name !in authed) refuse(404, "Метод API не найден: ${call.name}")
                val ctx = auth(call)
                when (call.name) {
                    "app-config.php" -> { only("GET"); appConfig(ctx, call) }
                    "push-device.php" -> { only("POST"); pushDevice(ctx, call.jsonBody()) }
                    "photo.php" -> { only("POST"); photo(ctx, call) }
                    else -> wash(ctx, call) ?: refuse(404, "Метод API не найден: ${call.name}")
                }
            }
        }
    }

    private val authed = setOf("app-config.php", "push-device.php", "photo.php", "workspace.php", "dashboard.php", "notifications.php",
        "request.php", "admin.php", "web-sync.php", "native-screen.php", "client-lookup.php",
        "intake-ai.php", "native-voice.php")

    internal fun decodeForm(raw: String): List<Pair<String, String>> = raw.split("&").filter { it.isNotEmpty() }.map {
        val p = it.split("=", limit = 2)
        runCatching { URLDecoder.decode(p[0], "UTF-8") to URLDecoder.decode(p.getOrElse(1) { "" }, "UTF-8") }
            .getOrElse { refuse(400, "Некорректные данные формы") }
    }

    /** Multipart form-data: name -> (bytes, filename or null). */
    internal fun multipart(call: Call): Map<String, Pair<ByteArray, String?>> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(call.contentType)?.groupValues?.get(1)
            ?: refuse(400, "Ожидается multipart/form-data")
        val raw = String(call.body, Charsets.ISO_8859_1)
        return raw.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { part ->
            val split = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val head = part.substring(0, split)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            name to (part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) to file)
        }.toMap()
    }

    // ---- sign-in ----
    internal fun apiOrg(o: JsonObject) = obj("id" to o.num("id"), "slug" to o.str("slug"), "name" to o.str("name"),
        "brand_name" to o.get("brand_name"), "logo_path" to o.get("logo_path"), "accent_color" to o.get("accent_color"))
    internal fun apiUser(u: JsonObject) = obj("id" to u.num("id"), "name" to u.str("name"), "role" to u.str("role"))
    internal fun apiBranch(b: JsonObject) = obj("id" to b.num("id"), "name" to b.str("name"), "address" to b.get("address"),
        "business_unit_code" to b.get("business_unit_code"))

    /** Branches a user may open: the ones listed on the user, or every branch of the organization. */
    internal fun branchesOf(u: JsonObject): List<JsonObject> {
        val all = rows("branches").filter { it.num("organization_id") == u.num("organization_id") }
        val allowed = u.ids("branch_ids")
        return if (allowed.isEmpty()) all else all.filter { it.num("id") in allowed }
    }

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun issue(userId: Long): JsonObject {
        val access = token(); val refresh = token()
        accessTokens[access] = Access(userId, nowMs() + 3_600_000L, refresh)
        refreshTokens[refresh] = userId
        return obj("access_token" to access, "refresh_token" to refresh, "expires_in" to 3600)
    }

    private fun signedIn(u: JsonObject): JsonObject {
        val o = org(u.num("organization_id")) ?: refuse(404, "Организация не найдена")
        return obj("ok" to true, "tokens" to issue(u.num("id")), "user" to apiUser(u), "organization" to apiOrg(o),
            "branches" to branchesOf(u).map(::apiBranch), "requires_organization" to false, "identity_token" to null,
            "memberships" to emptyList<Any>(), "error" to null)
    }

    private fun login(b: JsonObject): JsonObject {
        val o = rows("organizations").firstOrNull { o -> listOf("slug", "name").any { o.str(it).equals(b.str("organization").trim(), true) } }
            ?: refuse(404, "Организация не найдена. Проверьте название")
        if (b.str("login").isBlank() || b.str("password").isEmpty()) refuse(422, "Введите логин и пароль")
        val u = rows("users").firstOrNull {
            it.num("organization_id") == o.num("id") && it.str("login").equals(b.str("login").trim(), true) && it.str("password") == b.str("password")
        } ?: refuse(401, "Неверный логин или пароль")
        return signedIn(u)
    }

    private fun identityLogin(b: JsonObject): JsonObject {
        val key = b.str("identifier").trim()
        if (key.isBlank() || b.str("password").isEmpty()) refuse(422, "Введите NaRa ID и пароль")
        val identity = rows("identities").firstOrNull { it.str("identifier").equals(key, true) && it.str("password") == b.str("password") }
            ?: refuse(401, "Неверный NaRa ID или пароль")
        val members = identity.ids("user_ids").mapNotNull(::user)
        if (members.isEmpty()) refuse(403, "У этого NaRa ID нет доступа ни к одной организации")
        if (members.size == 1) return identitySignedIn(identity, members[0])
        val token = token()
        identityTokens[token] = identity to nowMs() + 600_000L
        return obj("ok" to true, "tokens" to null, "user" to null, "organization" to null, "branches" to emptyList<Any>(),
            "requires_organization" to true, "identity_token" to token, "memberships" to memberships(identity), "error" to null)
    }

    private fun memberships(identity: JsonObject) = identity.ids("user_ids").mapNotNull(::user)
        .map { obj("organization" to apiOrg(org(it.num("organization_id"))!!), "user" to apiUser(it)) }

    /** A NaRa ID session: the user's sign-in plus the identity's organizations and a token to switch to another (30 days). */
    private fun identitySignedIn(identity: JsonObject, u: JsonObject): JsonObject {
        val token = token()
        identityTokens[token] = identity to nowMs() + 30L * 24 * 3_600_000L
        return signedIn(u).apply { put("identity_token", token); put("memberships", memberships(identity)) }
    }

    private fun identitySelect(b: JsonObject): JsonObject {
        val (identity, until) = identityTokens[b.str("identity_token")] ?: refuse(401, "Вход устарел. Войдите по NaRa ID заново")
        if (until < nowMs()) { identityTokens.remove(b.str("identity_token")); refuse(401, "Вход устарел. Войдите по NaRa ID заново") }
        val u = identity.ids("user_ids").mapNotNull(::user).firstOrNull { it.num("organization_id") == b.num("organization_id") }
            ?: refuse(403, "Нет доступа к выбранной организации")
        identityTokens.remove(b.str("identity_token"))
        return identitySignedIn(identity, u)
    }

    private fun refresh(b: JsonObject): JsonObject {
        val old = b.str("refresh_token")
        val userId = refreshTokens.remove(old) ?: refuse(401, "Сессия истекла. Войдите снова")
        accessTokens.entries.removeIf { it.value.refresh == old }
        user(userId) ?: refuse(401, "Сессия истекла. Войдите снова")
        return obj("ok" to true, "tokens" to issue(userId), "error" to null)
    }

    private fun auth(call: Call): Ctx {
        val header = call.ex.requestHeaders.getFirst("Authorization").orEmpty()
        if (!header.startsWith("Bearer ")) refuse(401, "Требуется вход")
        val access = header.removePrefix("Bearer ").trim()
        val t = accessTokens[access]?.takeIf { it.expiresAt > nowMs() }
            ?: refuse(401, "Сессия истекла. Войдите снова")
        val u = user(t.userId) ?: refuse(401, "Сессия истекла. Войдите снова")
        return Ctx(u, org(u.num("organization_id"))!!, access)
    }

    /** The branch named by ?branch_id= (the first allowed one when absent or 0); 403 if not allowed. */
    internal fun branch(ctx: Ctx, call: Call): JsonObject {
        val id = call.q("branch_id").toLongOrNull() ?: 0L
        val allowed = branchesOf(ctx.user)
        if (id == 0L) return allowed.firstOrNull() ?: refuse(403, "Нет доступных точек")
        return allowed.firstOrNull { it.num("id") == id } ?: refuse(403, "Нет доступа к этой точке")
    }

    // ---- workspace shell ----
    internal val performers = setOf("washer", "detailer", "tire_worker", "oil_worker", "other")
    internal val roleLabels = mapOf("owner" to "Владелец", "manager" to "Управляющий", "admin" to "Администратор",
        "washer" to "Мойщик", "detailer" to "Детейлер", "tire_worker" to "Шиномонтажник", "oil_worker" to "Мастер по маслу", "other" to "Сотрудник")

    internal fun capabilities(role: String): List<String> = when (role) {
        "owner" -> listOf("reports", "operations", "tire_storage", "customers", "vehicles_manage", "service_regulations", "erp_manage", "services_manage", "business_units_manage")
        "manager", "admin" -> listOf("reports", "operations", "tire_storage", "customers", "vehicles_manage", "service_regulations", "services_manage")
        "tire_worker" -> listOf("operations", "tire_storage")
        else -> listOf("operations")
    }

    private fun appConfig(ctx: Ctx, call: Call): JsonObject {
        val b = branch(ctx, call)
        val u = ctx.user
        val orgBranches = rows("branches").filter { it.num("organization_id") == ctx.org.num("id") }
        return obj("ok" to true, "organization" to apiOrg(ctx.org),
            "features" to mapOf("tire_service" to (orgBranches.any { it.str("business_unit_code") == "tires" } && flag(ctx, "tire_service_enabled")),
                "ai_photo" to flag(ctx, "ai_photo"), "ai_voice" to flag(ctx, "ai_voice")),
            "version" to db.num("config_version"),
            "user" to obj("id" to u.num("id"), "name" to u.str("name"), "role" to u.str("role"), "role_label" to (roleLabels[u.str("role")] ?: u.str("role"))),
            "branches" to branchesOf(u).map(::apiBranch), "branch" to apiBranch(b), "capabilities" to capabilities(u.str("role")),
            "modules" to ctx.org.get("modules"), "navigation" to emptyList<Any>(), "home_actions" to erpHomeActions(ctx),
            "screens" to JsonObject(), "error" to null)
    }

    private fun pushDevice(ctx: Ctx, b: JsonObject): JsonObject {
        val id = b.str("installation_id").trim()
        if (id.isBlank()) refuse(422, "Не указан идентификатор устройства")
        table("devices").removeAll { it.asJsonObject.str("installation_id") == id }
        when (b.str("action")) {
            "register" -> table("devices").add(obj("installation_id" to id, "user_id" to ctx.user.num("id"),
                "organization_id" to ctx.org.num("id"), "refresh_token" to b.str("refresh_token"), "registered_at" to stamp()))
            "unregister" -> Unit
            else -> refuse(422, "Неизвестное действие")
        }
        return obj("ok" to true, "error" to null)
    }

    private fun photo(ctx: Ctx, call: Call): JsonObject {
        val parts = multipart(call)
        val queueId = parts["queue_id"]?.first?.toString(Charsets.UTF_8)?.trim()?.toLongOrNull() ?: refuse(422, "Не указан номер заявки")
        val photo = parts["photo"]?.first?.takeIf { it.isNotEmpty() } ?: refuse(422, "Фотография не получена")
        val row = rows("queue").firstOrNull { it.num("id") == queueId && branchesOf(ctx.user).any { b -> b.num("id") == it.num("branch_id") } }
            ?: refuse(409, "Заявка не найдена")
        row.put("photo_size", photo.size)
        row.put("photo_data", java.util.Base64.getEncoder().encodeToString(photo)); row.put("photo_at", stamp())
        return obj("ok" to true, "message" to "Фотография сохранена", "error" to null, "queue_id" to queueId)
    }

    // ---- app update feed ----
    private fun apkUpdate(call: Call): JsonObject {
        val channel = call.q("channel").ifBlank { "stable" }
        if (channel != "stable" && channel != "beta") refuse(400, "Неизвестный канал обновлений")
        val sdk = call.q("sdk").toIntOrNull() ?: refuse(400, "Не указана версия Android")
        val latest = rows("releases").filter { it.str("channel") == channel && it.num("min_sdk") <= sdk }.maxByOrNull { it.num("version_code") }
        return obj("ok" to true, "schema" to 1, "package" to "kz.torrovel.crm", "latest" to latest?.let {
            obj("id" to it.str("id"), "version_code" to it.num("version_code"), "version_name" to it.str("version_name"),
                "channel" to it.str("channel"), "min_sdk" to it.num("min_sdk"), "size" to it.num("size"),
                "sha256" to it.str("sha256"), "notes" to it.str("notes"))
        })
    }
}

/** Start command: `standin.StandInServerKt [port] [seed.json]`; runs until killed. */
fun main(args: Array<String>) {
    val server = StandInServer(File(args.getOrNull(1) ?: "stubs/server/seed.json")).start(args.getOrNull(0)?.toInt() ?: 8088)
    println("Stand-in server: ${server.baseUrl}/api/mobile/v1/  (update feed: ${server.baseUrl}/apk-update.php)")
    Thread.currentThread().join()
}

// Stand-in for the app's backend: a client's identity documents checked (clients identity_verify), the
// documents themselves (native-screen identity-document), and the client's and vehicles' photos
// (native-screen customer-media: GET answers the photo's bytes, POST multipart adds one), kept on the
// "clients" rows: "identity_files", "avatar", and each vehicle's "photo" and "gallery".
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64

private val photoTypes = setOf("image/jpeg", "image/png", "image/webp")
private const val PHOTO_LIMIT = 10 * 1024 * 1024

private fun StandInServer.client(ctx: Ctx, id: Long?): JsonObject {
    if ("customers" !in capabilities(ctx.user.str("role"))) refuse(403, "Недостаточно прав для этого раздела")
    return rows("clients").firstOrNull { it.num("organization_id") == ctx.org.num("id") && it.num("id") == id } ?: refuse(404, "Клиент не найден")
}

/** The client's flags and photos as the clients screen shows them, without the photos' bytes. */
internal fun StandInServer.clientMediaFlags(ctx: Ctx, c: JsonObject, reply: JsonObject) {
    reply.put("has_avatar", c.has("avatar"))
    reply.put("can_set_status", ctx.user.str("role") !in performers)
    reply.put("identity_files", c.objs("identity_files").map { f -> f.deepCopy().apply { remove("file_base64") } })
    reply.getAsJsonArray("vehicles")?.map { it.asJsonObject }?.forEach { v ->
        v.put("has_photo", v.has("photo")); v.remove("photo")
        v.put("gallery", v.objs("gallery").map { obj("id" to it.num("id")) })
    }
}

/** identity_verify: file_id, decision (verified or rejected) and its reason. */
internal fun StandInServer.identityVerify(ctx: Ctx, f: Map<String, String>): JsonObject {
    val c = client(ctx, f["customer_id"]?.toLongOrNull())
    if (ctx.user.str("role") in performers) refuse(403, "Проверять документы может администратор")
    val file = c.objs("identity_files").firstOrNull { it.num("id") == f["file_id"]?.toLongOrNull() } ?: refuse(409, "Документ не найден")
    val status = when (f["decision"]) { "verified" -> "Подтверждён"; "rejected" -> "Отклонён"; else -> refuse(422, "Выберите решение") }
    file.put("verification_status", status)
    file.put("verification_reason", f["reason"].orEmpty().trim().ifBlank { refuse(422, "Укажите причину") })
    file.put("verified_by", ctx.user.str("name"))
    return obj("ok" to true, "error" to null, "message" to "Документ: $status")
}

/** The stored file a GET asks for: the avatar, a vehicle's photo, a gallery photo, or an identity document. */
internal fun StandInServer.customerFile(ctx: Ctx, call: Call): JsonObject {
    val file = if (call.q("screen") == "identity-document") {
        val id = call.q("id").toLongOrNull()
        val owner = rows("clients").firstOrNull { c -> c.num("organization_id") == ctx.org.num("id") && c.objs("identity_files").any { it.num("id") == id } }
        owner?.let { client(ctx, it.num("id")).objs("identity_files").first { f -> f.num("id") == id } }
    } else {
        val c = client(ctx, call.q("customer_id").toLongOrNull())
        val car = { c.objs("vehicles").firstOrNull { it.num("id") == call.q("id").toLongOrNull() } }
        when (call.q("kind")) {
            "avatar" -> c.getAsJsonObject("avatar")
            "vehicle" -> car()?.getAsJsonObject("photo")
            "vehicle_gallery" -> c.objs("vehicles").flatMap { it.objs("gallery") }.firstOrNull { it.num("id") == call.q("photo").toLongOrNull() }
            else -> refuse(422, "Неизвестный вид файла")
        }
    } ?: refuse(404, "Файл не найден")
    return obj("content_type" to file.str("content_type"), "file_base64" to file.str("file_base64"))
}

/** upload: kind avatar (customer_id) or vehicle (customer_id, id); a vehicle's first photo is its photo, the next ones its gallery. */
internal fun StandInServer.customerMediaSave(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    val parts = multipart(call)
    val f = parts.filterValues { it.second == null }.mapValues { it.value.first.toString(Charsets.UTF_8) }
    val photo = parts.values.firstOrNull { it.second != null }?.first ?: refuse(422, "Приложите фото")
    val type = Regex("name=\"photo\"[^\\r]*\\r\\nContent-Type: ([^\\r]+)").find(String(call.body, Charsets.ISO_8859_1))?.groupValues?.get(1).orEmpty()
    return once(ctx, b, "customer-media", f.toList()) {
        if (f["action"] != "upload") refuse(422, "Неизвестное действие")
        if (type !in photoTypes) refuse(422, "Фото должно быть JPEG, PNG или WebP")
        if (photo.isEmpty() || photo.size > PHOTO_LIMIT) refuse(422, "Фото должно быть не больше 10 МБ")
        val c = client(ctx, f["customer_id"]?.toLongOrNull())
        val stored = obj("content_type" to type, "file_base64" to Base64.getEncoder().encodeToString(photo))
        when (f["kind"]) {
            "avatar" -> c.put("avatar", stored)
            "vehicle" -> {
                val v = c.objs("vehicles").firstOrNull { it.num("id") == f["id"]?.toLongOrNull() } ?: refuse(409, "Автомобиль не найден")
                if (!v.has("photo")) v.put("photo", stored)
                else (v.getAsJsonArray("gallery") ?: JsonArray().also { v.add("gallery", it) })
                    .add(stored.apply { put("id", (rows("clients").flatMap { it.objs("vehicles") }.flatMap { it.objs("gallery") }.maxOfOrNull { it.num("id") } ?: 0) + 1) })
            }
            else -> refuse(422, "Неизвестный вид фото")
        }
        obj("ok" to true, "error" to null, "message" to "Фото добавлено")
    }
}

// Stand-in for the app's backend: recognition of a new wash request, worked on the in-memory catalogue and
// clients of StandInServer. intake-ai.php takes the photo with the plate the phone read (plate_hint) and
// completes the car from the stored clients; native-voice.php reads a spoken transcript (plate, phone, make,
// model, client's name, comment) against the catalogue and clients. No image is read here: the phone's OCR
// gives the plate.
package standin

import com.google.gson.JsonObject

private val latin = mapOf('А' to 'A', 'В' to 'B', 'Е' to 'E', 'К' to 'K', 'М' to 'M', 'Н' to 'H', 'О' to 'O', 'Р' to 'P', 'С' to 'C', 'Т' to 'T', 'Х' to 'X', 'У' to 'Y')
private val platePattern = Regex("\\b(\\d{3}\\s*[A-Z]{2,3}\\s*\\d{2}|[A-Z]\\s*\\d{3}\\s*[A-Z]{2,3})\\b")
private val phonePattern = Regex("(\\+?[78])?[\\s-]*\\(?\\d{3}\\)?([\\s-]*\\d){7}")

/** A stored client's car with this plate, and its client. */
private fun StandInServer.storedCar(ctx: Ctx, plate: String): Pair<JsonObject, JsonObject>? =
    rows("clients").filter { it.num("organization_id") == ctx.org.num("id") }.firstNotNullOfOrNull { c ->
        c.objs("vehicles").firstOrNull { plate.length >= 2 && plate(it.str("plate_number")) == plate }?.let { c to it }
    }

private fun StandInServer.typeName(id: Long) = rows("vehicle_types").firstOrNull { it.num("id") == id && id > 0 }?.str("name").orEmpty()

private fun answer(draft: JsonObject) = obj("ok" to true, "draft" to draft, "error" to null,
    "recognized_fields" to draft.entrySet().filter { it.value.isJsonPrimitive && it.value.asJsonPrimitive.isString && it.value.asString.isNotBlank() }.map { it.key })

/** intake-ai.php: the car of the plate the phone read, completed from the stored clients when one has it. */
internal fun StandInServer.intakeAi(ctx: Ctx, call: Call): JsonObject {
    val parts = multipart(call)
    if (parts["photo"]?.first?.isNotEmpty() != true) refuse(422, "Фото не получено")
    val plate = plate(String(parts["plate_hint"]?.first ?: ByteArray(0), Charsets.UTF_8).map { latin[it.uppercaseChar()] ?: it }.joinToString(""))
    if (plate.length < 2) return obj("ok" to false, "draft" to null, "error" to "Номер на фото не найден. Заполните заявку вручную.")
    val (client, car) = storedCar(ctx, plate) ?: return answer(obj("plate_number" to plate, "confidence" to 0.7))
    return answer(obj("plate_number" to plate, "make" to car.str("make_text"), "model" to car.str("model_text"),
        "vehicle_type" to typeName(car.num("vehicle_type_id")), "customer_name" to client.str("name"), "phone" to client.str("phone"),
        "confidence" to 0.95, "make_confidence" to 0.95, "model_confidence" to 0.95))
}

/** native-voice.php: plate, phone, make and model of the catalogue, the client's name and a comment, read from the transcript. */
internal fun StandInServer.nativeVoice(ctx: Ctx, call: Call): JsonObject {
    val text = call.jsonBody().str("transcript").trim()
    if (text.length < 3) refuse(422, "Скажите марку, номер или телефон")
    val upper = text.uppercase().map { latin[it] ?: it }.joinToString("")
    val plate = platePattern.find(upper)?.value?.let(::plate).orEmpty()
    val phone = phonePattern.find(text.replace(plate, " "))?.value?.let(::digits)?.let { if (it.length == 10) "7$it" else it }?.let { "+7" + it.drop(1) }.orEmpty()
    val words = text.lowercase()
    val make = rows("makes").firstOrNull { Regex("\\b${Regex.escape(it.str("name").lowercase())}\\b").containsMatchIn(words) }
    val model = rows("models").filter { make == null || it.num("make_id") == make.num("id") }
        .firstOrNull { Regex("\\b${Regex.escape(it.str("name").lowercase())}\\b").containsMatchIn(words) }
    val stored = storedCar(ctx, plate)
    val client = stored?.first ?: rows("clients").firstOrNull { it.num("organization_id") == ctx.org.num("id") && phone.isNotEmpty() && digits(it.str("phone")) == digits(phone) }
    val said = Regex("(?:клиент|имя)\\s+([\\p{L}-]+(?:\\s+[\\p{L}-]+)?)", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)
        ?.split(Regex("\\s+"))?.takeWhile { it.lowercase() !in setOf("телефон", "номер", "комментарий") }?.joinToString(" ").orEmpty()
    val comment = Regex("комментарий\\s+(.+)$", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1).orEmpty()
    val makeOf = make ?: model?.let { m -> rows("makes").firstOrNull { it.num("id") == m.num("make_id") } }
    return answer(obj("plate_number" to plate, "make" to (makeOf?.str("name") ?: stored?.second?.str("make_text")).orEmpty(),
        "model" to (model?.str("name") ?: stored?.second?.str("model_text")).orEmpty(),
        "vehicle_type" to typeName(model?.num("vehicle_type_id") ?: stored?.second?.num("vehicle_type_id") ?: 0),
        "customer_name" to said.ifBlank { client?.str("name").orEmpty() }, "phone" to phone.ifBlank { client?.str("phone").orEmpty() },
        "comment" to comment, "confidence" to if (plate.isNotEmpty() || makeOf != null) 0.9 else 0.5))
}

/*
 * Turns stored error text into a message for the user: the JSON "error" field, then "message",
 * then raw text that is neither JSON nor markup, capped at 400 characters, else a default prompt.
 */
@file:JvmName("WebOutboxKt")

package kz.torrovel.crm.data

import org.json.JSONObject

fun readableOutboxError(raw: String): String {
    val parsed = runCatching { JSONObject(raw.trim()) }.getOrNull()
    return (parsed?.optString("error")?.takeIf { it.isNotBlank() && it != "null" }
        ?: parsed?.optString("message")?.takeIf { it.isNotBlank() && it != "null" }
        ?: raw.trim().takeUnless { it.startsWith("{") || it.startsWith("<") })
        ?.take(400)?.removePrefix("Ошибка: ")
        ?: "Проверьте сохранённую операцию."
}

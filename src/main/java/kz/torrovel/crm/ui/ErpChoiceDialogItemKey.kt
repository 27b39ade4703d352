/*
 * Builds a lazy-list key from the item's type, a colon, and the first non-blank of path, value,
 * unit, name, code or id.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject

internal fun erpChoiceDialogItemKey(item: JsonObject): String {
    val identity = text(item, "path").ifBlank {
        text(item, "value").ifBlank {
            text(item, "unit").ifBlank { text(item, "name").ifBlank { text(item, "code").ifBlank { text(item, "id") } } }
        }
    }
    return text(item, "type") + ":" + identity
}

/*
 * Sends a quick item-create request from the purchase dialog, then adds the returned item to the
 * local item list and attaches it to the draft line being quick-created. The busy flag, error
 * text, operation id and target line key are Compose state shared with the caller. The operation
 * id and line key are cleared only after a successful create.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

internal suspend fun purchaseDialogCreateItem(
    onCreateItem: suspend (Map<String, String>) -> JsonObject,
    fields: Map<String, String>,
    creatingItem: MutableState<Boolean>,
    createError: MutableState<String>,
    quickCreateOperationId: MutableState<String>,
    localItems: MutableState<List<JsonObject>>,
    lines: MutableState<List<PurchaseLineDraft>>,
    quantity: String,
    unitCost: String,
    quickCreateLine: MutableState<String>,
) {
    // The busy flag is reset in finally, so it clears on success, on failure and on cancellation.
    creatingItem.value = true
    createError.value = ""
    try {
        val response = onCreateItem(
            fields + mapOf("operation_id" to quickCreateOperationId.value),
        )
        if (response.bool("ok")) {
            val created = obj(response, "item")
            val createdId = created.text("id")
            // A blank id means the item cannot be linked to a line, so the code stops and leaves
            // the line and operation id unchanged.
            if (createdId.isBlank()) {
                createError.value =
                    "Сервер создал товар, но не вернул его карточку. Обновите список."
                return
            }
            // Any old entry with the same id is replaced. For example, with [A(1), B(2)] and a
            // created item with id 2 named "Aa", the result is [A(1), Aa(2)], sorted by name.
            localItems.value =
                (localItems.value.filterNot { it.text("id") == createdId } + created)
                    .distinctBy { it.text("id") }
                    .sortedBy { it.text("name") }
            lines.value =
                lines.value.map { draft ->
                    if (draft.key == quickCreateLine.value) {
                        draft.copy(itemId = createdId, quantity = quantity, unitCost = unitCost)
                    } else {
                        draft
                    }
                }
            quickCreateLine.value = ""
            quickCreateOperationId.value = ""
        } else {
            createError.value =
                response.text("error").ifBlank { "Не удалось создать товар." }
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the generic Exception handler below does not swallow
        // coroutine cancellation.
        throw cause
    } catch (error: Exception) {
        createError.value =
            "Сервер не подтвердил результат. Нажмите ещё раз: операция проверится и не создаст дубль."
    } finally {
        creatingItem.value = false
    }
}

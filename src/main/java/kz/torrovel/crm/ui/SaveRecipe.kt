/*
 * Submits a recipe draft as a recipe_save action through erp-actions, keeping saving true for the
 * call and writing the result or an error into notice.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

internal suspend fun saveRecipe(
    api: MobileApi,
    bearer: String,
    branchId: Long,
    fields: Map<String, String>,
    draft: RecipeDraft,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    recipeDraft: MutableState<RecipeDraft?>,
    refresh: MutableIntState,
) {
    saving.value = true
    try {
        // Right-hand map entries override fields, so form values cannot replace the action,
        // recipe_id or operation_id.
        val result = api.nativeSave(bearer, branchId, "erp-actions", fields + mapOf("action" to "recipe_save", "recipe_id" to draft.recipe.text("id"), "operation_id" to draft.operationId))
        if (result.bool("ok")) {
            notice.value = result.text("message")
            recipeDraft.value = null
            // Incrementing the counter gives any state reader keyed on refresh a new value after a
            // successful save.
            refresh.intValue = refresh.intValue + 1
        } else {
            notice.value = "Ошибка: ${result.text("error")}"
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Черновик с тем же operation_id остаётся, поэтому повторная отправка не создаст дубль.
        notice.value = "Ошибка: связь прервалась. Повторите сохранение — дубль не создастся."
    } finally {
        saving.value = false
    }
}

/*
 * Sends a settle request for one employee and period, then reloads payroll data on success. An
 * operation id is tied to the exact request inputs. Retrying after a failure with unchanged inputs
 * sends the same id, and any edited input gets a fresh one. Success clears the pending id, nulls
 * settling to close the settlement, and shows the server's message as the notice.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.UUID
import kz.torrovel.crm.data.MobileApi

class SettleCoroutine(
  private val api: MobileApi,
  private val bearer: String,
  private val branch: Long,
  private val person: JsonObject,
  private val busy: MutableState<Boolean>,
  private val from: MutableState<String>,
  private val to: MutableState<String>,
  private val deduction: MutableState<String>,
  private val reason: MutableState<String>,
  private val notice: MutableState<String>,
  private val settling: MutableState<JsonObject?>,
  private val data: MutableState<JsonObject?>,
) {
    // Reused while the same settlement is confirmed again after a failure.
    private var pendingKey: List<Any?>? = null
    private var pendingOperationId: String? = null

    suspend fun settle() {
          busy.value = true
          // A blank deduction counts as "0", so a blank field and an explicit "0" give the same
          // key and therefore the same id.
          val key = listOf(text(person, "id"), from.value, to.value, deduction.value.ifBlank { "0" }, reason.value)
          // The old id is reused only if the key equals the previous attempt's. For example, after
          // a failure, changing the reason yields a new UUID.
          val operationId = pendingOperationId?.takeIf { pendingKey == key } ?: UUID.randomUUID().toString()
          pendingKey = key
          pendingOperationId = operationId
          try {
            val response = api.nativeSave(bearer, branch, "payroll", mapOf(
              "action" to "settle",
              "employee_id" to text(person, "id"),
              "from" to from.value,
              "to" to to.value,
              "deduction_amount" to deduction.value.ifBlank { "0" },
              "deduction_reason" to reason.value,
              "operation_id" to operationId,
            ))
            // Cleared on success so a later settlement never reuses this id.
            pendingKey = null
            pendingOperationId = null
            notice.value = text(response, "message")
            settling.value = null
            // The finally block still resets busy to false after this reload returns.
            loadPayroll(api, bearer, branch, busy, from, to, data, notice)
          } catch (e: Exception) {
            // The pending key and id are kept here, so confirming again without changes retries
            // with the same operation id.
            notice.value = "Не удалось подтвердить расчёт."
          } finally {
            busy.value = false
          }
    }

}

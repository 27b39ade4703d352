package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * No-argument callback that passes the captured row to setStorageRecord.
 */
internal class SetSelectedSetAction(private val row: JsonObject, private val selectedSet: MutableState<JsonObject?>) : () -> Unit {
  override fun invoke() = perform()
  fun perform(): Unit {
    setStorageRecord(selectedSet, row)
  }
}

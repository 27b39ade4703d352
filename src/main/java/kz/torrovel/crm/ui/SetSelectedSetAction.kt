package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * No-argument callback that passes the captured row to setSelectedSet.
 */
internal class SetSelectedSetAction(private val row: JsonObject, private val selectedSet: MutableState<JsonObject>) : kotlin.jvm.functions.Function0<kotlin.Unit> {
  override fun invoke() = perform()
  fun perform(): Unit {
    setSelectedSet(selectedSet, row)
  }
}

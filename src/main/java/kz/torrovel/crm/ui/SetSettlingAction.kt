/*
 * Click handler that marks a person as the one being settled by writing them into the shared
 * settling state.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class SetSettlingAction(
  private val person: JsonObject,
  private val settling: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        settling.value = person
    }

}

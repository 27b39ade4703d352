/*
 * Click action that replaces the shared selection with its one fixed row each time it runs.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class SelectRowAction(
    private val row: JsonObject,
    private val selected: MutableState<JsonObject?>
) : () -> Unit {

    override fun invoke() {
        selected.value = row
    }
}

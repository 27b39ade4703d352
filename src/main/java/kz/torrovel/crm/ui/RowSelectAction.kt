/*
 * Binds one row to a selection handler, giving a no-argument click callback.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject

internal class RowSelectAction(
    private val onSelect: (JsonObject) -> Unit,
    private val row: JsonObject,
) : () -> Unit {
    override fun invoke() = onSelect(row)
}

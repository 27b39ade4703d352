/*
 * Callable that passes the row's item_type text to the type-filter callback.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject

internal class ErpStockTypeFilterAction(
    private val onTypeFilter: (String) -> Unit,
    private val row: JsonObject,
) : () -> Unit {
    override fun invoke() = onTypeFilter(text(row, "item_type"))
}

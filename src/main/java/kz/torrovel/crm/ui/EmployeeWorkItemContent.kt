/*
 * Renders the list element at index as an employee task card with false as the second argument; a
 * non-JsonObject element makes the cast throw.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.google.gson.JsonObject

@Composable
internal fun LazyItemScope.EmployeeWorkItemContent(
    list: List<Any?>,
    index: Int,
) {
    val task = list[index] as JsonObject
    EmployeeTaskCard(task, false)
}

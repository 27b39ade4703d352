/*
 * Renders one choice row's label inside a Compose row, putting a check mark in front when that
 * row's id equals selectedId.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class ChoiceRowLabel(
    val selectedId: String,
    val row: JsonObject,
    private val label: (JsonObject) -> String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text((if (selectedId == row.text("id")) "✓ " else "") + label(row))
    }
}

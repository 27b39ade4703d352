/*
 * Renders the refresh button's label, showing the in-progress wording while busyState is true and
 * the plain wording otherwise.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NativeWorkspaceRefreshButton(
    private val busyState: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (busyState.value) "Обновляем…" else "Обновить")
    }
}

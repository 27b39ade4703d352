/*
 * A function object that moves to the given page through nativeWorkspaceGo, using the page and
 * history state it holds.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState

internal class NativeWorkspacePageCallback(
    private val page: MutableState<Page>,
    private val history: MutableState<List<Page>>,
) : (Page) -> Unit {
    override fun invoke(value: Page) = nativeWorkspaceGo(page, history, value)
}

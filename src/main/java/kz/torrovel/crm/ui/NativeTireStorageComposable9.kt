/*
 * Captures the storage screen's API handle, token, branch, titles and callbacks so they travel as
 * a single (Composer, Int) -> Unit value. Each call forwards them, with the stored changed value,
 * the composer and the caller's int, to nativeTireStorageLambda9.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composer
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi

/**
 * Holds the captured arguments and passes them on, together with the composer, to [nativeTireStorageLambda9].
 */
class NativeTireStorageComposable9(
    private val api: MobileApi,
    private val bearer: String,
    private val branch: ApiBranch,
    private val title: String,
    private val subtitle: String,
    private val onOpen: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onAdd: () -> Unit,
    private val onSelect: (Long) -> Unit,
    private val onBack: () -> Unit,
    private val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // Argument order must match nativeTireStorageLambda9's parameters: the eleven captured
        // values, then composer and force.
        nativeTireStorageLambda9(
        api,
        bearer,
        branch,
        title,
        subtitle,
        onOpen,
        onRefresh,
        onAdd,
        onSelect,
        onBack, this.changed, composer, force)
    }
}

/*
 * Bundles an API handle, token, branch id, query text, clear and submit callbacks and an enabled
 * state into one (Composer, Int) -> Unit value that forwards them to nativeTireStorageLambda6 when
 * invoked.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composer
import kz.torrovel.crm.data.MobileApi

/**
 * Holds the captured arguments and passes them on, together with the composer, to [nativeTireStorageLambda6].
 */
class NativeTireStorageComposable6(
    private val api: MobileApi,
    private val bearer: String,
    private val branchId: Long,
    private val query: String,
    private val onClear: () -> Unit,
    private val enabled: Boolean,
    private val onSubmit: () -> Unit,
    private val changed: Int,
    private val defaults: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // changed and defaults are passed as captured; only composer and force come from the call.
        nativeTireStorageLambda6(
        api,
        bearer,
        branchId,
        query,
        onClear,
        enabled,
        onSubmit, this.changed, this.defaults, composer, force)
    }
}

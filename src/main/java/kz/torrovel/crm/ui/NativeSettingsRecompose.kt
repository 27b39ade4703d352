/*
 * Stores the inputs of one recomposeNativeSettings call so it can be run again as a (Composer,
 * Int) function with the same values.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composer
import kz.torrovel.crm.data.MobileApi

// Lambda: (Composer, Int) -> Unit

class NativeSettingsRecompose(val api: MobileApi, val bearer: String, val branch: Long, val onBack: () -> Unit, val onLogout: () -> Unit, val onSessionInvalid: () -> Unit, val moduleSlug: String, val onOpenModule: () -> Unit, val moduleTitle: String, val changed: Int, val defaults: Int) : Function2<Composer, Int, Unit> {
  /**
   * The stored changed and defaults pass through unchanged, separate from the changedFlags
   * supplied here.
   */
  override operator fun invoke(composer: Composer, changedFlags: Int) {
    recomposeNativeSettings(api, bearer, branch, onBack, onLogout, onSessionInvalid, moduleSlug, onOpenModule, moduleTitle, changed, defaults, composer, changedFlags)
  }
}

/*
 * Stores the arguments of a tire form composable so it can be run again with a Composer and an
 * Int, forwarding the stored values and then both.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composer
import kz.torrovel.crm.data.MobileApi

class TireFormRecompose(
    private val api: MobileApi,
    private val name: String,
    private val id: Long,
    private val enabled: Boolean,
    private val label: String,
    private val version: Long,
    private val onSuccess: () -> Unit,
    private val onError: () -> Unit,
    private val changed: Int,
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, flags: Int) {
    // changed is fixed at construction while flags comes with each call, and both reach
    // recomposeTireForm in that order.
    recomposeTireForm(api, name, id, enabled, label, version, onSuccess, onError, changed, composer, flags)
  }
}

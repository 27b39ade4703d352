/*
 * Zero-argument callback that forwards the captured id, two callbacks and a Boolean state holder
 * to dismissTireForm.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState

class TireFormDismissAction(
    private val id: Long,
    private val onClick: () -> Unit,
    private val onDismiss: () -> Unit,
    private val state: MutableState<Boolean>,
) : kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() {
    dismissTireForm(id, onClick, onDismiss, state)
  }
}

/*
 * Packs the eight arguments of a draft submission into a zero-argument callable, so each later
 * invoke runs submitTireDraft with the values captured at construction.
 */
package kz.torrovel.crm.ui

import java.math.BigDecimal
import kz.torrovel.crm.data.RequestFormResponse

class TireDraftSubmitAction(
    private val callback: (Any?) -> Unit,
    private val draft: TireDraft,
    private val response: RequestFormResponse,
    private val key: String,
    private val value: String,
    private val amount: BigDecimal,
    private val drafts: Map<String, Any?>,
    private val params: Map<String, Any?>,
) : kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() {
    // Fields go out in constructor order, so reordering them changes which value submitTireDraft
    // receives.
    submitTireDraft(callback, draft, response, key, value, amount, drafts, params)
  }
}

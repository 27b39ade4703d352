/*
 * Zero-argument callback that hands its captured row to onPay on every invocation.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject

internal class ErpPayrollPayAction(
    private val onPay:(JsonObject)->Unit,
    private val row:JsonObject
) : (()->Unit) {
    operator override fun invoke() {
        onPay(row)
    }
}

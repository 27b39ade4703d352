/*
 * Singleton function object that ignores its argument and always returns null.
 */
package kz.torrovel.crm.ui

internal object ErpPayrollItemsDefault1 :
    Function1<Any?,Nothing?> {
    operator override fun invoke(it:Any?):Nothing? = null
}

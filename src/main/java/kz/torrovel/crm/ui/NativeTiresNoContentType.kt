/*
 * Supplies a content-type function that returns null for every item.
 */
package kz.torrovel.crm.ui

internal object NativeTiresNoContentType : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = null
}

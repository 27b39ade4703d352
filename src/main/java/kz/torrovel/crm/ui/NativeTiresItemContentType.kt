/*
 * Adapts a per-item content-type function into the index-based form lazy lists call.
 */
package kz.torrovel.crm.ui

internal class NativeTiresItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

/*
 * Adapts a per-item key function into an index-based lookup for lazy lists.
 */
package kz.torrovel.crm.ui

internal class NativeTiresItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}

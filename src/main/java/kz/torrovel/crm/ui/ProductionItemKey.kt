/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package kz.torrovel.crm.ui

internal class ProductionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

/*
 * Maps a list index to the key derived from that item.
 */
package kz.torrovel.crm.ui

private class NativeCompletedWashesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

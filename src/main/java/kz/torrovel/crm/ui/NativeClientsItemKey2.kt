/*
 * Returns the key computed for the item at a given list index.
 */
package kz.torrovel.crm.ui

class NativeClientsItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

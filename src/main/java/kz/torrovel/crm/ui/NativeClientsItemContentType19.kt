/*
 * Returns the content type computed for the item at a given index.
 */
package kz.torrovel.crm.ui

class NativeClientsItemContentType19(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

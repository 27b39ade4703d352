/*
 * Returns what contentType gives for the entry at an index in items; a bad index throws.
 */
package kz.torrovel.crm.ui

public class NativeClientsItemContentType15(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}

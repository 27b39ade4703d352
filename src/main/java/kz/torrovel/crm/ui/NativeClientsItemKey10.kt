/*
 * Returns key applied to the entry at the given index of items.
 */
package kz.torrovel.crm.ui

public class NativeClientsItemKey10(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}

/*
 * Looks up the entry at an index in items and returns its key.
 */
package kz.torrovel.crm.ui

public class NativeClientsItemKey18(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}

/*
 * Maps a list index to a key by applying the given key function to the element at that index.
 */
package kz.torrovel.crm.ui

internal class EmployeeTodayKeyAt(
    private val key: Function1<Any?, Any?>,
    private val list: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return this.key.invoke(this.list.get(index))
    }
}

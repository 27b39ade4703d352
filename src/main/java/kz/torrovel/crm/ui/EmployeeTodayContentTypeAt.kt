/*
 * Maps a list index to its item's content type by applying the given contentType function to the
 * element at that index.
 */
package kz.torrovel.crm.ui

internal class EmployeeTodayContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val list: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.list.get(index))
    }
}

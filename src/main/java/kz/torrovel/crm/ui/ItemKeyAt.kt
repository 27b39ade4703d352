/*
 * Turns a per-item key function into one looked up by list index.
 */
package kz.torrovel.crm.ui

private class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

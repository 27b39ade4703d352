/*
 * Turns a per-item key function into one looked up by list index; out-of-range indexes throw.
 */
package kz.torrovel.crm.ui

class ItemKeyAtSecond(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}

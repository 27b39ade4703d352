/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package kz.torrovel.crm.ui

class ContentTypeAtSecond(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

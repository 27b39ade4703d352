/*
 * Content-type function that ignores its item and always returns null.
 */
package kz.torrovel.crm.ui

object NullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}

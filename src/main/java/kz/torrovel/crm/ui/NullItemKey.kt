package kz.torrovel.crm.ui

// Default content type for list items: always null.
object NullItemKey : (Any?) -> Any? {
  /**
   * The item is never inspected, so null and non-null items both give null.
   */
  override fun invoke(item: Any?): Any? = null
}

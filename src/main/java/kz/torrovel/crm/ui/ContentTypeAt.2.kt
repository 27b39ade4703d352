package kz.torrovel.crm.ui

/**
 * Same index lookup as ItemKeyAt but yields the content type; an out-of-range index throws.
 */
class ContentTypeAt(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

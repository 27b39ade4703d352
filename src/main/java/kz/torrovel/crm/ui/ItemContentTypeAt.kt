/*
 * Maps a list index to the content type that typeOf gives for that list entry.
 */
package kz.torrovel.crm.ui

class ItemContentTypeAt(
    private val typeOf: (Any?) -> Any?,
    private val values: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = typeOf(values[p1])
}

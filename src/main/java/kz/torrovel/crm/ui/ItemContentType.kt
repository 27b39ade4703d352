/*
 * Turns a list index into a content type by applying contentType to the item at that position, so
 * index 0 yields contentType(items[0]); an out-of-range index throws.
 */
package kz.torrovel.crm.ui

import kotlin.jvm.internal.Lambda

class ItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}

/*
 * Turns a list index into a key by applying key to items at that index; an index outside items
 * throws IndexOutOfBoundsException.
 */
package kz.torrovel.crm.ui

import kotlin.jvm.internal.Lambda

class ItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key.invoke(items[p1])
    }
}

/*
 * Turns a per-item key function into one taking an index into items.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject

class NativeRegulationsItemKey(private val key: (JsonObject) -> Any,
                               private val items: List<JsonObject>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}

/*
 * Turns a per-item content-type function into index form by looking up each index in items.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject

class NativeRegulationsItemContentType(private val contentType: (JsonObject) -> Any?,
                                       private val items: List<JsonObject>) : Function1<Int,
        Any?> {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}

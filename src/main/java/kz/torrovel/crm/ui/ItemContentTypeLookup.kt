package kz.torrovel.crm.ui

import com.google.gson.JsonObject

// Maps a list index to the content type of the item at that position.
class ItemContentTypeLookup(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>
) : (Int) -> Any? {
    /**
     * An index outside items throws here, the same as in the key lookup.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

package kz.torrovel.crm.ui

import com.google.gson.JsonObject

// Maps a list index to the key of the item at that position.
class ItemKeyLookup(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>
) : (Int) -> Any? {
    /**
     * An index outside items throws. Compose requires every key in one list to be unique.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

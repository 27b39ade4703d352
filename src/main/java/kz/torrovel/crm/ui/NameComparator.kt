package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import java.util.Locale

/** Orders JSON objects by their "name" field, ignoring case. */
class NameComparator<T> : Comparator<T> {
    /**
     * Non-JsonObject arguments throw ClassCastException. Locale.ROOT keeps the order the same on
     * every device locale.
     */
    override fun compare(a: T, b: T): Int {
        val x = (a as JsonObject).text("name").lowercase(Locale.ROOT)
        val y = (b as JsonObject).text("name").lowercase(Locale.ROOT)
        return compareValues(x, y)
    }
}

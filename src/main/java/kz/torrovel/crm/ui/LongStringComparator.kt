/*
 * Orders strings by their Long value, so "abc", "" and numbers too large for a Long all count as
 * zero.
 */
package kz.torrovel.crm.ui

class LongStringComparator : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        val aLong = a.toLongOrNull() ?: 0L
        val bLong = b.toLongOrNull() ?: 0L

        return compareValues(aLong, bLong)
    }
}

package kz.torrovel.crm.ui

/**
 * Maps a list index to the key of the value at that index. The index must lie within values.
 */
class ItemKeyAt(
    private val keyOf: (Any?) -> Any,
    private val values: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = keyOf(values[p1])
}

/*
 * Journal entries with per-id result maps and errors; result gives null when either the id or the
 * key is absent.
 */
package kz.torrovel.crm.data

data class NativeJournalSnapshot(
    val entries: List<NativeJournalEntry>,
    val results: Map<String, Map<String, String>>,
    val errors: Map<String, String>,
) {
    fun result(id: String, key: String): String? = results[id]?.get(key)

    companion object {
        val EMPTY = NativeJournalSnapshot(emptyList(), emptyMap(), emptyMap())
    }
}

/*
 * Pairs a journal with named field values and a state string.
 */
package kz.torrovel.crm.data

data class NativeJournalEntry(
    val journal: NativeJournal,
    val fields: Map<String, String>,
    val state: String
)

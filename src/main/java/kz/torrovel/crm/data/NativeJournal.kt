/*
 * The time defaults to wall-clock milliseconds at construction.
 */
package kz.torrovel.crm.data

data class NativeJournal(
    val id: String,
    val label: String,
    val form: String,
    val entity: String,
    val time: Long = System.currentTimeMillis()
)

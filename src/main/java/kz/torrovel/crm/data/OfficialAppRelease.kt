/*
 * Describes a downloadable app release; pageUrl builds its page address from id on each read.
 */
package kz.torrovel.crm.data

data class OfficialAppRelease(
    val id: String,
    val code: Long,
    val name: String,
    val channel: String,
    val minSdk: Int,
    val size: Long,
    val sha256: String,
    val notes: String
) {
    val pageUrl get() = "https://crm.example/android.php?id=$id"
}

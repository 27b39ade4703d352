/*
 * Describes an installed package release and sorts its version name into a channel.
 */
package kz.torrovel.crm.data

data class InstalledAppRelease(
    val packageName: String,
    val code: Long,
    val name: String,
    val sdk: Int
) {
    /**
     * "2.0-rc1" matches the separator-led rc and gives beta; "1.4.2" matches nothing and gives
     * stable.
     */
    val channel: String
        get() = if (Regex("test|beta|alpha|preview|(?:^|[.\\-_])rc", RegexOption.IGNORE_CASE).containsMatchIn(name)) "beta" else "stable"
}

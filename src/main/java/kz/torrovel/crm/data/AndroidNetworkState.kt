/*
 * Snapshot of network flags that decides whether a server request is worth attempting.
 */
package kz.torrovel.crm.data

data class AndroidNetworkState(
    val internetCapable: Boolean,
    val validated: Boolean,
    val suspended: Boolean
) {
    /**
     * The validated flag is ignored, so only capability and non-suspension count.
     */
    val canAttemptServer: Boolean
        get() = internetCapable && !suspended
}

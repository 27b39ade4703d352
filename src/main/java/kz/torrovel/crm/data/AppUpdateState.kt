/*
 * A running check, an offered release, or user feedback.
 */
package kz.torrovel.crm.data

data class AppUpdateState(
    val checking: Boolean = false,
    val release: OfficialAppRelease? = null,
    val feedback: AppUpdateFeedback? = null
)

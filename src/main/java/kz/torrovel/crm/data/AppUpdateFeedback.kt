/*
 * Four update-check states: checking, current, unavailable and browser unavailable.
 */
package kz.torrovel.crm.data

enum class AppUpdateFeedback {
    CHECKING, CURRENT, UNAVAILABLE, BROWSER_UNAVAILABLE
}

package kz.torrovel.crm.data

/**
 * Connection health as reported by [ConnectionStatusTracker]: a single
 * failure does not report OFFLINE, while a success reports ONLINE immediately.
 */
enum class ConnectionStatus { CHECKING, ONLINE, OFFLINE }

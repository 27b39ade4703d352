/*
 * Persisted snooze and automatic check schedule values.
 */
package kz.torrovel.crm.data

interface AppUpdateMemory {
    var deferredCode: Long
    var deferredUntil: Long
    var nextAutomaticCheck: Long
}

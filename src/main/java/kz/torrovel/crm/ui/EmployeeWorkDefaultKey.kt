/*
 * Key function that returns null for every item it is given.
 */
package kz.torrovel.crm.ui

internal class EmployeeWorkDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}

/*
 * Function that returns null for any input it is given.
 */
package kz.torrovel.crm.ui

class NativeRegulationsItemNoKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}

/*
 * An item function that returns null whatever it is given; because it is an object, only one
 * shared instance exists.
 */
package kz.torrovel.crm.ui

import kotlin.jvm.internal.Lambda

object NullItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

/*
 * An item function that returns null for any input; as an object, it is a single shared instance.
 */
package kz.torrovel.crm.ui

import kotlin.jvm.internal.Lambda

object NullContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

/*
 * Content-type function that gives null for every item.
 */
package kz.torrovel.crm.ui

object ItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

/*
 * A content-type function that gives null for every item.
 */
package kz.torrovel.crm.ui

object NativeClientsItemNullContentType5 : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}

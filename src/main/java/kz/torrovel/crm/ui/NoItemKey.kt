/*
 * A key function that ignores its argument and always returns null.
 */
package kz.torrovel.crm.ui

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}

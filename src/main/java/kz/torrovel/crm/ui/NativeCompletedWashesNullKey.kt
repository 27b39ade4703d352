/*
 * Ignores its argument and returns null for every value passed in.
 */
package kz.torrovel.crm.ui

private object NativeCompletedWashesNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}

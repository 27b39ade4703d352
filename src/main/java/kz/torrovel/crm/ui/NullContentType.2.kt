package kz.torrovel.crm.ui

/**
 * Returns null for every value, so no item gets a distinct content type.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}

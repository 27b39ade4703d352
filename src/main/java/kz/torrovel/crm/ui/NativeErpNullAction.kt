package kz.torrovel.crm.ui

// Ignores its argument and always yields null.
object NativeErpNullAction : (Any?) -> Void? {
    /**
     * Void? admits only null here, so the result carries no information.
     */
    override fun invoke(value: Any?): Void? = null
}

package kz.torrovel.crm.ui

// Default content type of a lazy list item: none.
@Suppress("unused", "LocalVariableName", "PrivatePropertyName")
object NativeWorkspaceItemNull17 : kotlin.jvm.internal.Lambda<Any?>(1),
    kotlin.jvm.functions.Function1<Any?, Any?> {
    /**
     * Ignores its argument and always returns null, even for null input.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}

package kz.torrovel.crm.ui

// Content type of the lazy list item at the given index.
@Suppress("unused", "LocalVariableName", "PrivatePropertyName")
class NativeWorkspaceItemType19(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>
) : kotlin.jvm.internal.Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * Items with equal content types can reuse each other's composition; bad indexes throw.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

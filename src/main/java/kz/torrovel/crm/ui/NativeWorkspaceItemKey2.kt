package kz.torrovel.crm.ui

// Key of the lazy list item at the given index.
@Suppress("unused", "LocalVariableName", "PrivatePropertyName")
class NativeWorkspaceItemKey2(
    private val key: kotlin.jvm.functions.Function1<Any, Any>,
    private val items: List<Any>
) : kotlin.jvm.internal.Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * Keys must be unique within the list; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}

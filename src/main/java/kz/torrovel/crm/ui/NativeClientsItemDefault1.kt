/*
 * A function that returns null for any item, shared through a single static INSTANCE field.
 */
package kz.torrovel.crm.ui

public class NativeClientsItemDefault1 : Function1<Any?, Nothing?> {
    public override operator fun invoke(item: Any?): Nothing? = null

    public companion object {
        @JvmField
        public val INSTANCE: NativeClientsItemDefault1 = NativeClientsItemDefault1()
    }
}

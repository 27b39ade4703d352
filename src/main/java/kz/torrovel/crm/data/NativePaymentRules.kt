/*
 * Payment method codes with labels, plus rules for opening the journal and listing close methods.
 */
package kz.torrovel.crm.data

internal object NativePaymentRules {
    val customerMethods = listOf(
        "kaspi" to "Kaspi",
        "cash" to "Наличные",
        "card" to "POS-терминал",
        "bank" to "Перечисление",
        "complex" to "Сложная оплата",
    )

    /**
     * Only complex opens it, and for a final payment only when finance-managed.
     */
    fun opensJournal(method: String, finalPayment: Boolean, financeManaged: Boolean) =
        method == "complex" && (!finalPayment || financeManaged)

    /**
     * distinctBy keeps the server's entry if it already offers company.
     */
    fun closeMethods(serverMethods: List<Pair<String, String>>, linkedCompanyId: Long): List<Pair<String, String>> =
        (serverMethods + if (linkedCompanyId > 0) listOf("company" to "На счёт компании") else emptyList())
            .distinctBy { it.first }
}

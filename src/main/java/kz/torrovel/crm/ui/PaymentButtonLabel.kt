package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.math.BigDecimal

private class PaymentButtonLabel(
    private val entered: BigDecimal,
    private val remaining: BigDecimal,
    private val paymentAmount: MutableState<String>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(receiver: RowScope) {
        // BigDecimal equality also checks scale, so amounts are compared numerically. For example,
        // entered 5000 against remaining 5000.00 shows the full label.
        Text(
            if (entered.compareTo(remaining) == 0) "Принять оплату · $remaining ₸" else "Принять часть оплаты · ${paymentAmount.value} ₸",
        )
    }
}

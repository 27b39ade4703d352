/*
 * Wraps the unpaid-washes panel in Panel as a lazy list item, passing the finance callback and the
 * shared payment state through unchanged.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
private fun LazyItemScope.AnalyticsUnpaidCard(
    report: JsonObject,
    onFinance: (Long) -> Unit,
    paymentState: MutableState<Pair<String, String>?>
) {
    Panel { AnalyticsUnpaidPanel(report, onFinance, paymentState) }
}

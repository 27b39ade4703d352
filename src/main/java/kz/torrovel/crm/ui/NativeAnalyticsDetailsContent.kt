/*
 * A lazy-item entry point that hands the whole report to AnalyticsDetails, with no Panel wrapper
 * around it.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
private fun LazyItemScope.AnalyticsDetailsCard(report: JsonObject) {
    AnalyticsDetails(report)
}

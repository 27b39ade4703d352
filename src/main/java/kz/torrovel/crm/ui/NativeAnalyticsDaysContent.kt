/*
 * Wraps the daily-movement panel in Panel so it renders as a single lazy list item.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
private fun LazyItemScope.AnalyticsDaysCard(report: JsonObject) {
    Panel { AnalyticsDaysPanel(report) }
}

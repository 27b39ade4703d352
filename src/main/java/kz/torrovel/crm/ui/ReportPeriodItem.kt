/*
 * Shows the report's period as a from–to range, reading both ends from the period object inside
 * report.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.google.gson.JsonObject

@Composable
internal fun LazyItemScope.ReportPeriodItem(
    report: JsonObject,
) {
    Text(
        text = "${pText(pObject(report, "period"), "from")} — ${
            pText(
                pObject(report, "period"),
                "to",
            )
        }",
    )
}

/*
 * Sets the JVM class name for this file's top-level functions to NativeAnalyticsKt. The file holds
 * one-line private setters that write a value into a Compose MutableState, a public entry that
 * passes its fifteen arguments in the same order to nativeAnalyticsContent, and a Throwable
 * extension that throws its receiver.
 */
@file:JvmName("NativeAnalyticsKt")

package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

// Setters for the state held by the analytics and bay board screens.
private fun setAnalyticsString12(analyticsFrom: MutableState<String>, analyticsTo: String) {
    // Writing value on a MutableState makes composables that read it recompose, so each setter
    // here has that effect.
    analyticsFrom.value = analyticsTo
}

private fun setAnalyticsString15(analyticsEmployees: MutableState<String>, v: String) {
    analyticsEmployees.value = v
}

private fun setAnalyticsString18(metric: MutableState<String>, it: String) {
    metric.value = it
}

private fun setAnalyticsJson21(insights: MutableState<JsonObject?>, analytics: JsonObject?) {
    // A null argument is stored as given, clearing the held JSON.
    insights.value = analytics
}

private fun setAnalyticsString27(aiText: MutableState<String?>, insights: String?) {
    aiText.value = insights
}

private fun setAnalyticsPair30(aiError: MutableState<Pair<String, String>?>, it: Pair<String, String>?) {
    aiError.value = it
}

private fun setAnalyticsString37(aiText: MutableState<String?>, insights: String?) {
    aiText.value = insights
}

private fun setBayBoardDate44(bayBoardDate: MutableState<LocalDate?>, date: LocalDate?) {
    // A null date is stored as given, with no check.
    bayBoardDate.value = date
}

private fun setBayBoardJson47(bayBoard: MutableState<JsonObject?>, board: JsonObject?) {
    bayBoard.value = board
}

private fun setBayBoardString50(bayBoardError: MutableState<String?>, t: String?) {
    bayBoardError.value = t
}

// Builds the analytics list content inside the given lazy-list scope.
fun nativeAnalyticsBlock(
    scope: CoroutineScope, analyticsFrom: MutableState<*>, cache: NativeCache, api: MobileApi,
    companyId: String, userId: Long, analyticsTo: MutableState<*>, analyticsEmployees: MutableState<*>,
    metric: MutableState<*>, insights: MutableState<*>, aiText: MutableState<*>, aiError: MutableState<*>,
    onAiInsights: (Long) -> Unit, aiBusy: MutableState<*>, listScope: LazyListScope,
): Unit = nativeAnalyticsContent(
    scope, analyticsFrom, cache, api, companyId, userId, analyticsTo, analyticsEmployees, metric,
    insights, aiText, aiError, onAiInsights, aiBusy, listScope,
)

/**
 * Never returns normally: it always throws the receiver itself, so the declared RuntimeException
 * result only lets callers write throw before the call.
 */
private fun Throwable.rethrowOneOffState(): RuntimeException {
    throw this
}

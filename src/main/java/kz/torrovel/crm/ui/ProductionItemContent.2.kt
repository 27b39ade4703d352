package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

import kz.torrovel.crm.data.MobileApi

internal class ProductionItemContent(
    private val items: List<Any?>,
    private val operationIds: Map<String, String?>,
    private val coroutineScope: CoroutineScope,
    private val api: MobileApi,
    private val bearer: String,
    private val branchId: Long,
    private val weightRow: MutableState<JsonObject?>,
    private val weight: MutableState<String>,
    private val reason: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val classificationRow: MutableState<JsonObject?>,
    private val notice: MutableState<String?>,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a JsonObject, or this cast throws ClassCastException.
        val item = items[index] as JsonObject
        // Every row gets the same state holders, so weight, reason, saving and notice are shared
        // across items, not kept per row.
        ProductionPanel {
            ProductionPanelContent(
                item,
                operationIds,
                coroutineScope,
                api,
                bearer,
                branchId,
                weightRow,
                weight,
                reason,
                saving,
                classificationRow,
                notice,
                refresh,
                error,
            )
        }
    }
}

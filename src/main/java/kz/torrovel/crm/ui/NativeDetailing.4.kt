/*
 * Holds the state of an order detailing screen in remembered Compose states and exposes local
 * helpers that switch the visible screen or start work on one order's detail. Each launch helper
 * starts a coroutine on the composition's scope and passes the same state holders to a load or
 * save routine, together with the API, context and language. The current order, its four detail
 * lists, and the loading and error flags are shared by every such helper.
 */
package kz.torrovel.crm.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

@Composable
fun NativeDetailing(
    preferences: SharedPreferences,
    api: MobileApi,
    moduleAccess: List<String>,
    isGuest: Boolean,
    targetTab: MutableState<String?>
) {
    // The language is read from the preferences and passed to every load and save routine below.
    val lang = rememberMobileLanguage(preferences)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The screen starts as "orders". Only openSection and the two orders helpers change it.
    val screen = remember { mutableStateOf("orders") }
    val selectedOrderId = remember { mutableStateOf<Long?>(null) }
    val selectedOrder = remember { mutableStateOf<JsonObject?>(null) }
    // Each detail list starts as null until assignState or a routine given this holder sets it.
    val detailItems = remember { mutableStateOf<List<JsonObject>?>(null) }
    val detailPayments = remember { mutableStateOf<List<JsonObject>?>(null) }
    val detailHistory = remember { mutableStateOf<List<JsonObject>?>(null) }
    val detailNotes = remember { mutableStateOf<List<JsonObject>?>(null) }
    val detailLoading = remember { mutableStateOf(false) }
    val detailError = remember { mutableStateOf<String?>(null) }
    fun openSection(effectiveTab: String) {
        screen.value = effectiveTab
    }
    // Switches to the orders screen; when it is already shown, runs the given action instead.
    fun navigateToOrders(onAlreadyOnOrders: () -> Unit) {
        if (screen.value != "orders") screen.value = "orders" else onAlreadyOnOrders()
    }
    // Same branch as navigateToOrders: it switches to "orders" if another screen is shown,
    // otherwise it calls the action.
    fun onOrdersSelected(onAlreadyOnOrders: () -> Unit) {
        if (screen.value != "orders") screen.value = "orders" else onAlreadyOnOrders()
    }
    // Arguments map in order to the order, items, payments, history and notes. Passing nulls
    // clears all five at once.
    fun assignState(v: JsonObject?, m: List<JsonObject>?, m2: List<JsonObject>?, m3: List<JsonObject>?, m4: List<JsonObject>?) {
        selectedOrder.value = v
        detailItems.value = m
        detailPayments.value = m2
        detailHistory.value = m3
        detailNotes.value = m4
    }
    fun launchLoad(id: Long) {
        // rememberCoroutineScope ties this coroutine to the composition, so it is cancelled when
        // NativeDetailing leaves it.
        scope.launch {
            loadDetail(ctx, id, api, lang, detailLoading, detailError, selectedOrder, detailItems, detailPayments, detailHistory, detailNotes)
        }
    }
    fun launchSaveFields(id: Long, fields: Map<String, Any?>) {
        scope.launch {
            // Only this save call also receives selectedOrderId.
            saveFields(fields, detailLoading, detailError, id, selectedOrder, detailItems, detailPayments, ctx, api, lang, detailHistory, detailNotes, selectedOrderId)
        }
    }
    fun launchSaveEntity(id: Long, entity: String, fields: Map<String, Any?>) {
        scope.launch {
            saveEntityFields(entity, fields, detailLoading, detailError, id, selectedOrder, detailItems, ctx, api, lang, detailPayments, detailHistory, detailNotes)
        }
    }
    fun launchSaveEntityLabel(id: Long, entity: String, label: String, fields: Map<String, Any?>) {
        scope.launch {
            saveEntityLabelFields(entity, label, fields, detailLoading, detailError, id, selectedOrder, detailItems, ctx, api, lang, detailPayments, detailHistory, detailNotes)
        }
    }
    fun launchSaveFieldsOnly(id: Long, fields: Map<String, Any?>) {
        scope.launch {
            saveFieldsOnly(fields, detailLoading, detailError, id, selectedOrder, detailItems, ctx, api, lang, detailPayments, detailHistory, detailNotes)
        }
    }
    // The status change takes both the numeric id and the string orderId, plus the map of actual
    // values.
    fun launchChangeStatus(id: Long, orderId: String, status: String, actual: Map<String, Any?>) {
        scope.launch {
            changeStatus(id, orderId, status, actual, detailLoading, detailError, selectedOrder, detailItems, ctx, api, lang, detailPayments, detailHistory, detailNotes)
        }
    }
    fun launchRecordPayment(id: Long, orderId: String, amount: String, method: String) {
        scope.launch {
            recordPayment(id, orderId, amount, method, detailLoading, detailError, selectedOrder, detailItems, ctx, api, lang, detailPayments, detailHistory, detailNotes)
        }
    }
}

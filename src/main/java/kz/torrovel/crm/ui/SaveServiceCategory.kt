/*
 * Sends the current category name as a save_service_category request through save. Only when save
 * returns true does it close the add-category form by clearing addingCategoryState.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal suspend fun saveServiceCategory(
    categoryNameState: MutableState<String>,
    operationIds: MutableMap<Map<String, String>, String>,
    api: MobileApi,
    token: String,
    branchId: Long,
    onLogout: () -> Unit,
    busyState: MutableState<Boolean>,
    dataState: MutableState<JsonObject?>,
    errorState: MutableState<String?>,
    addingCategoryState: MutableState<Boolean>
) {
    val saved = save(
        operationIds,
        api,
        token,
        branchId,
        onLogout,
        busyState,
        dataState,
        errorState,
        mapOf(
            "action" to "save_service_category",
            "category_name" to categoryNameState.value
        )
    )
    // On a false result the form stays open, and categoryNameState keeps the typed name for a
    // retry.
    if (saved) addingCategoryState.value = false
}

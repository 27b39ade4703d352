/*
 * Records a contact update for the selected customer as a cached clients API operation.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

/**
 * The selected id is read once per use and becomes both the customer:<id> key and the payload's
 * customer_id, while name also builds the label.
 */
internal suspend fun saveContactUpdateOperation(cache: NativeCache, owner: String, branch: Long, name: String, phone: String, selected: MutableState<String>) =
    cache.saveApiOperation(owner, branch, "clients", "Клиент · $name", "customer:${selected.value}", mapOf(
        "action" to "update_contact", "customer_id" to selected.value, "full_name" to name, "phone" to phone
    ))

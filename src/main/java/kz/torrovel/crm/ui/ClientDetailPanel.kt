/*
 * Shows a client's card inside a column from the detail JSON and the loaded data, and lets the
 * user edit the name and phone. Pressing "Редактировать" copies the card's values into the shared
 * contact state and opens the editor. Saving sets busy, calls saveLocalClient, re-reads the list
 * data on the IO dispatcher, closes the editor, and then reports the returned message. The busy
 * flag disables Save and Cancel until that sequence ends.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.NativeCache

/**
 * The client's card in the detail: NaRa ID, account status, photo, totals, and the name and phone
 * form, saved on the phone and sent to the CRM as update_contact (saveLocalClient).
 */
@Composable
internal fun ColumnScope.ClientDetailPanel(
    detail: JsonObject,
    media: MutableState<PrivateMedia?>,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    editingContact: MutableState<Boolean>,
    data: MutableState<JsonObject?>,
    selected: MutableState<String>,
    scope: CoroutineScope,
    cache: NativeCache,
    owner: String,
    branch: Long,
    context: Context,
    busy: MutableState<Boolean>,
    query: MutableState<String>,
    filter: MutableState<String>,
    sort: MutableState<String>,
    notice: MutableState<String>,
    reload: MutableIntState,
) {
        run {
    Heading(text(detail, "full_name"))
    Text(text(detail, "phone").ifBlank { "Телефон не указан" })
    Text("NaRa ID: ${text(detail, "fenix_id")}")
    // Any status other than "active" or "blocked", including a blank one, shows as not activated.
    Text(text(detail, "account_status").let { if (it == "active") "Активен" else if (it == "blocked") "Заблокирован" else "Не активирован" })
    // The photo button appears only after data has loaded and has_avatar reads exactly "true"; it
    // requests the avatar for the currently selected customer id.
    data.value?.takeIf { text(it, "has_avatar") == "true" }?.let {
      TextButton(onClick = { media.value = PrivateMedia("customer-media", mapOf("kind" to "avatar", "customer_id" to selected.value), "Фото клиента") }) {
        Text("Открыть фото")
      }
    }
    // The totals are skipped while data is null or when it has no "stats" object.
    data.value?.getAsJsonObject("stats")?.let {
      Text("Автомобилей: ${text(it, "vehicles")} · Визитов: ${text(it, "visits")}")
      Text("Оплачено: ${amount(text(it, "spent"))}")
    }
    // The editor is reseeded from detail each time it opens, so unsaved edits from an earlier
    // opening are dropped.
    TextButton(onClick = { contactName.value = text(detail, "full_name"); contactPhone.value = text(detail, "phone"); editingContact.value = true }) { Text("Редактировать") }
    if (editingContact.value) {
      Field("Имя клиента", contactName.value, { contactName.value = it })
      PhoneField("Телефон", contactPhone.value) { contactPhone.value = it }
      // A blank phone passes validation, so clearing it lets the contact be saved with no phone.
      if (contactPhone.value.isNotBlank()) TextButton(onClick = { contactPhone.value = "" }) { Text("Очистить телефон") }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The name is trimmed and the phone is cut down to digits, for example "+7 (701)
        // 123-45-67" becomes "77011234567", which has 11 digits.
        Button(onClick = {
          val name = contactName.value.trim()
          val phoneDigits = contactPhone.value.filter(Char::isDigit)
          busy.value = true
          scope.launch {
            val message = cache.saveLocalClient(detail, owner, branch, name, phoneDigits, selected.value, query.value, filter.value, sort.value)
            // The data is reloaded with the same query, filter and sort, so the card and totals
            // reflect the save.
            data.value = withContext(Dispatchers.IO) { cache.localDataJson(owner, branch, query.value, filter.value, sort.value) }
            editingContact.value = false
            notice.value = message
            // Bumping the counter tells the observers of reload to refresh.
            reload.intValue += 1
            context.crmToast(message)
            busy.value = false
          }
        // Name is required; the phone is optional, but if given it must have 8 to 15 digits.
        }, enabled = !busy.value && contactName.value.trim().isNotEmpty() && (contactPhone.value.isBlank() || contactPhone.value.filter(Char::isDigit).length in 8..15)) { Text("Сохранить") }
        // Cancel only hides the editor and leaves the typed values in state.
        TextButton(onClick = { editingContact.value = false }, enabled = !busy.value) { Text("Отмена") }
      }
    }
        }
}

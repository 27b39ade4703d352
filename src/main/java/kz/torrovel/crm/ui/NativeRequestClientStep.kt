/*
 * Builds the first form step, where the request is tied either to a company or to a private client
 * who is matched by phone or plate. All data lives in states owned by the caller: draftState holds
 * the form, lookupInputState holds the pending lookup key as a kind/value pair such as "phone" to
 * the typed number, and candidatesState, conflictState and lookupState hold the lookup results and
 * message. Edits here write a new lookup input and clear the old results, and the candidate
 * buttons pass the chosen record to choose.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.JsonObject

import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeLookup
import kz.torrovel.crm.data.RequestFormResponse

internal fun nativeRequestClientStep(
  response: RequestFormResponse,
  draftState: MutableState<NativeDraft>,
  lookupInputState: MutableState<Pair<String, String>?>,
  candidatesState: MutableState<List<JsonObject>>,
  conflictState: MutableState<Boolean>,
  lookupState: MutableState<String>
): @Composable ColumnScope.() -> Unit = {
  FormStep(1, "Клиент", "Введите телефон — CRM найдёт клиента в базе")
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Checking sets noPhone, blanks phone and name, and keeps companyId. Unchecking zeroes
    // companyId, keeps phone and name, and clears noPhone. customerId is zeroed either way, so a
    // customer found earlier never stays attached.
    Checkbox(
      checked = draftState.value.isCompany,
      onCheckedChange = { checked ->
        // Switching between company and private client resets the lookup
        lookupInputState.value = null
        candidatesState.value = emptyList()
        conflictState.value = false
        lookupState.value = ""
        val draft = draftState.value
        val companyId = if (checked) draftState.value.companyId else 0L
        val noPhone = checked
        val phone = if (checked) "" else draftState.value.phone
        draftState.value = draft.copy(
          name = if (!checked) draftState.value.name else "",
          phone = phone,
          noPhone = noPhone,
          customerId = 0L,
          isCompany = checked,
          companyId = companyId
        )
      }
    )
    Text("Компания", fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }
  if (draftState.value.isCompany) {
    // The placeholder shows when companyId is 0 or when that id is not among the listed companies.
    val label = response.companies.firstOrNull { it.id == draftState.value.companyId }?.name ?: "Выберите компанию"
    val options = response.companies.map { it.id.toString() to it.name }
    Picker("Компания", label, options) {
      // Ids were turned into strings for the picker, so the chosen key is parsed back with toLong.
      draftState.value = draftState.value.copy(companyId = it.toLong())
    }
    Note("Оплата будет начислена на счёт выбранной компании. Телефон и имя клиента заполнять не нужно.")
    val photoPath = draftState.value.companyPhotoPath
    CompanyEvidencePhoto(photoPath) {
      draftState.value = draftState.value.copy(companyPhotoPath = it)
    }
    if (response.companies.isEmpty()) {
      Note("Активные компании не найдены. Добавьте компанию в настройках.")
    }
  } else {
    val phone = draftState.value.phone
    PhoneField("Телефон", phone) {
      // A changed phone no longer belongs to the found customer and its vehicle
      val base = if (draftState.value.customerId > 0L) {
        // This runs only when a customer had been matched, because the old name and vehicle
        // belonged to that customer.
        NativeLookup.clearVehicle(draftState.value).copy(name = "", customerId = 0L)
      } else {
        draftState.value
      }
      draftState.value = base.copy(phone = it, noPhone = false)
      candidatesState.value = emptyList()
      conflictState.value = false
      lookupState.value = ""
      // This is set after the results are cleared, so the pair always names the latest phone text,
      // and each keystroke replaces it.
      lookupInputState.value = "phone" to it
    }
    val name = draftState.value.name
    Field("Имя клиента", name, {
      draftState.value = draftState.value.copy(name = it)
    })
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .clickable {
          // noPhone is the value before this click, and enabled is the value after it.
          val noPhone = draftState.value.noPhone
          val enabled = !noPhone
          // Without a phone the plate number becomes the client name
          val newName = if (!noPhone && draftState.value.name.isBlank()) {
            // For example, the plate " ab12 " with a blank name gives the name "AB12". A typed
            // name is never overwritten.
            draftState.value.plate.trim().uppercase()
          } else {
            draftState.value.name
          }
          draftState.value = draftState.value.copy(
            name = newName,
            phone = if (!noPhone) "" else draftState.value.phone,
            noPhone = enabled
          )
          // Turning the option on with a plate stores the untrimmed plate as the lookup input.
          // Turning it off, or a blank plate, leaves no lookup input.
          lookupInputState.value =
            if (!noPhone && draftState.value.plate.isNotBlank()) "plate" to draftState.value.plate else null
        },
      verticalAlignment = Alignment.CenterVertically
    ) {
      // With onCheckedChange null, the row's clickable handles every toggle, including taps on the
      // box.
      Checkbox(checked = draftState.value.noPhone, onCheckedChange = null)
      Text("Клиент не предоставляет номер телефона", fontSize = 14.sp)
    }
    // This shows when the plate was blank at toggle time, so no name could be derived from it.
    if (draftState.value.noPhone && draftState.value.name.isBlank()) {
      Text("Имя будет заполнено госномером автоматически.", color = muted, fontSize = 12.sp)
    }
    if (lookupState.value.isNotBlank()) {
      // The same message slot shows both matches and conflicts, and conflictState decides which
      // colour it gets.
      Text(
        lookupState.value,
        color = if (conflictState.value) MaterialTheme.colorScheme.error else green,
        fontSize = 13.sp
      )
    }
    // A single candidate gets no buttons, and only two or more are offered for choice.
    if (candidatesState.value.size > 1) {
      Text("Автомобили клиента", fontWeight = FontWeight.Bold)
      candidatesState.value.forEach { candidate ->
        OutlinedButton(
          onClick = {
            lookupInputState.value = null
            choose(response, draftState, lookupState, candidate)
          },
          modifier = Modifier.fillMaxWidth()
        ) {
          // takeLast(4) returns the whole VIN when it is shorter than four characters.
          Text(
            resolveCustomerName(candidate).trim() + " • " +
              resolveCustomerPhone(candidate).trim() + " • " +
              NativeLookup.vehicleLabel(candidate) + " • " +
              resolveVehicleVin(candidate, draftState.value).takeLast(4)
          )
        }
      }
    }
  }
}

package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeTireRules

// Tire intake form: client and vehicle, tire kit, storage conditions, then the submit check.
@Composable
private fun TireIntakeForm(data: JsonObject?, draft: TireIntakeDraft, change: (TireIntakeDraft) -> Unit, busy: Boolean, submit: () -> Unit) {
    val contract = data?.getAsJsonObject("company_contract_readiness")
    // The form renders only when the contract readiness flag reads "true". Null data or a missing
    // readiness object also stops here, so no intake fields appear until the company details are
    // complete.
    if (contract?.text("ready") != "true") {
        Heading("Реквизиты для договора"); Note("Перед приёмом шин заполните реквизиты компании в веб-кабинете и обновите экран. Договор оформляется с данными обеих сторон."); contract?.getAsJsonArray("missing")?.forEach { Text("• ${it.asString}") }
        return
    }
    val makes = data?.rows("makes") ?: emptyList()
    val models = data?.rows("models") ?: emptyList()
    val vehicleTypes = data?.rows("vehicle_types") ?: emptyList()
    val sizes = data?.rows("tire_sizes") ?: emptyList()
    Panel {
        Heading("1 · Клиент и автомобиль")
        PhoneField("Телефон", draft.phone) { change(draft.copy(phone = it)) }
        Field("Имя клиента", draft.customerName) { change(draft.copy(customerName = it)) }
        // Only digits are kept, at most 12, and validation requires exactly 12.
        Field("ИИН · 12 цифр", draft.iin) { change(draft.copy(iin = it.filter(Char::isDigit).take(12))) }
        Picker("Документ", if (draft.identityDocumentType == "passport") "Паспорт" else "Удостоверение личности", listOf("identity_card" to "Удостоверение личности", "passport" to "Паспорт")) { change(draft.copy(identityDocumentType = it)) }
        Field("Номер документа", draft.identityDocumentNumber) { change(draft.copy(identityDocumentNumber = it.take(50))) }
        Field("Дата выдачи · ГГГГ-ММ-ДД", draft.identityIssuedAt) { change(draft.copy(identityIssuedAt = it)) }
        Field("Действителен до · ГГГГ-ММ-ДД", draft.identityExpiresAt) { change(draft.copy(identityExpiresAt = it)) }
        Field("Кем выдан", draft.identityIssuedBy) { change(draft.copy(identityIssuedBy = it.take(255))) }
        Field("Адрес проживания", draft.residenceAddress) { change(draft.copy(residenceAddress = it.take(500))) }
        SettingsCheck("Клиент согласен на оформление электронного договора", draft.identityConsent) { change(draft.copy(identityConsent = it)) }
        // Draft IDs are strings, but the vehicle fields use Longs. Blank or non-numeric IDs go in
        // as 0, and any ID of 0 or below comes back as an empty string, so the isNotBlank checks
        // below treat it as unselected.
        TireVehicleFields(tireVehicleCatalog(data ?: JsonObject()), TireDraft(client = NativeDraft(plate = draft.plate, kind = draft.plateKind, make = draft.makeId.toLongOrNull() ?: 0L, model = draft.modelId.toLongOrNull() ?: 0L, type = draft.vehicleTypeId.toLongOrNull() ?: 0L, makeText = draft.customMake, modelText = draft.customModel), plateFormat = draft.plateFormat, plateCountry = draft.plateCountry, nonstandard = draft.nonstandard, customVehicle = draft.customVehicle)) { updated -> change(draft.copy(plateKind = updated.client.kind, plate = updated.client.plate, plateFormat = tirePlateFormat(updated), plateCountry = updated.plateCountry, nonstandard = updated.nonstandard, customVehicle = updated.customVehicle, customMake = updated.client.makeText, customModel = updated.client.modelText, makeId = updated.client.make.takeIf { it > 0 }?.toString().orEmpty(), modelId = updated.client.model.takeIf { it > 0 }?.toString().orEmpty(), vehicleTypeId = updated.client.type.takeIf { it > 0 }?.toString().orEmpty())) }
    }
    Panel {
        Heading("2 · Комплект шин")
        Picker("Сезон", when (draft.season) { "summer" -> "Летние"; "all_season" -> "Всесезонные"; else -> "Зимние" }, listOf("winter" to "Зимние", "summer" to "Летние", "all_season" to "Всесезонные", "other" to "Другие")) { change(draft.copy(season = it)) }
        Picker("Комплект", if (draft.wheelSetType == "with_rims") "Колёса в сборе" else "Шины без дисков", listOf("tires_only" to "Шины без дисков", "with_rims" to "Колёса в сборе")) { change(draft.copy(wheelSetType = it)) }
        Field("Марка шин", draft.brand) { change(draft.copy(brand = it)) }
        Field("Модель шин", draft.tireModel) { change(draft.copy(tireModel = it)) }
        val selectedSize = sizes.firstOrNull { it.text("id") == draft.tireSizeId }
        // Choosing a size copies that size's storage_price into the draft. When the row's price is
        // blank, the price already in the draft is kept.
        Picker("Размер", selectedSize?.text("size_label") ?: "Выберите", sizes.map { it.text("id") to it.text("size_label") }) { id -> val row = sizes.first { it.text("id") == id }; change(draft.copy(tireSizeId = id, storagePrice = row.text("storage_price").ifBlank { draft.storagePrice })) }
        // Input is capped at one digit, so 0 to 9 can be typed. Submission still needs 1 to 8.
        Field("Количество", draft.quantity) { change(draft.copy(quantity = it.filter(Char::isDigit).take(1))) }
    }
    Panel {
        Heading("3 · Условия хранения")
        Field("Ячейка / место хранения", draft.location) { change(draft.copy(location = it)) }
        Field("Дата приёмки ГГГГ-ММ-ДД", draft.receivedAt) { change(draft.copy(receivedAt = it)) }
        Field("Хранить до ГГГГ-ММ-ДД", draft.storageUntil) { change(draft.copy(storageUntil = it)) }
        Field("Стоимость хранения, ₸", draft.storagePrice) { change(draft.copy(storagePrice = it.filter(Char::isDigit))) }
        Field("Оценочная стоимость комплекта, ₸", draft.estimatedValue) { change(draft.copy(estimatedValue = it.filter(Char::isDigit))) }
        Field("Состояние при приёмке", draft.condition) { change(draft.copy(condition = it.take(500))) }
        Field("Комментарий", draft.notes) { change(draft.copy(notes = it.take(500))) }
        TireEvidencePhoto(draft.photoPath) { change(draft.copy(photoPath = it)) }
    }
    // A custom vehicle needs both make and model text. Otherwise a catalog model ID is required.
    val customVehicleReady = draft.customMake.isNotBlank() && draft.customModel.isNotBlank()
    // The storage price is digits only. A value too long for a Long parses to null and keeps the
    // form invalid. The estimated value is not required.
    val validIntake = draft.customerName.isNotBlank() &&
        NativeTireRules.validPhone(draft.phone) &&
        draft.iin.length == 12 &&
        draft.identityDocumentNumber.isNotBlank() &&
        draft.identityIssuedBy.isNotBlank() &&
        draft.residenceAddress.isNotBlank() &&
        draft.identityConsent &&
        NativeTireRules.plateError(
            draft.plateFormat,
            draft.plate,
            draft.plateCountry,
            draft.nonstandard,
        ) == null &&
        (if (draft.customVehicle) customVehicleReady else draft.modelId.isNotBlank()) &&
        draft.vehicleTypeId.isNotBlank() &&
        draft.tireSizeId.isNotBlank() &&
        draft.quantity.toIntOrNull() in 1..8 &&
        draft.location.isNotBlank() &&
        draft.storagePrice.toLongOrNull()?.let { it > 0 } == true &&
        runCatching {
            // Each date must parse as ISO yyyy-MM-dd, or the whole check fails. Only the format is
            // tested here, not the order of the dates.
            LocalDate.parse(draft.identityIssuedAt)
            LocalDate.parse(draft.identityExpiresAt)
            LocalDate.parse(draft.receivedAt)
            LocalDate.parse(draft.storageUntil)
        }.isSuccess &&
        draft.photoPath.isNotBlank()
    // The busy check also disables the button while a submit is in progress.
    Button(submit, Modifier.fillMaxWidth().height(56.dp), enabled = validIntake && !busy) { Text("Оформить приёмку") }
    if (!validIntake) Note("Заполните клиента, автомобиль, комплект, срок, стоимость, ячейку и обязательную фотографию.")
}

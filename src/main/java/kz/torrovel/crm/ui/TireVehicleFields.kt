/*
 * Builds the vehicle catalog from a form's JSON and renders the plate and vehicle fields of a tire
 * request. tireVehicleCatalog turns JSON rows into a RequestFormResponse, whose makes, models and
 * vehicle types feed the pickers in TireVehicleFields. tirePlateFormat picks which plate inputs
 * are shown. Every edit hands a new TireDraft copy to change, so the caller keeps the draft state
 * and recomposes with it.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import com.google.gson.JsonObject
import kz.torrovel.crm.data.AdminOption
import kz.torrovel.crm.data.NativeTireRules
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.RequestMake
import kz.torrovel.crm.data.RequestModel

/**
 * Vehicle types come from "vehicle_types" when "types" gives no rows. Ids go through toLong, so a
 * non-numeric id throws, while a missing or non-numeric vehicle_type_id becomes 0.
 */
fun tireVehicleCatalog(form: JsonObject) = RequestFormResponse(
    ok = true,
    vehicleTypes = rows(form, "types").ifEmpty { rows(form, "vehicle_types") }
        .map { AdminOption(it.text("id").toLong(), it.text("name")) },
    makes = rows(form, "makes").map { RequestMake(it.text("id").toLong(), it.text("name")) },
    models = rows(form, "models").map {
        RequestModel(
            id = it.text("id").toLong(),
            makeId = it.text("make_id").toLong(),
            name = it.text("name"),
            vehicleTypeId = it.text("vehicle_type_id").toLongOrNull() ?: 0L,
        )
    },
)

// A stored format is used only if known; otherwise it is guessed from the client's kind and plate.
fun tirePlateFormat(d: TireDraft): String = d.plateFormat
    .takeIf { f -> NativeTireRules.formats.any { it.first == f } }
    ?: when (d.client.kind) {
        "none" -> "none"
        "foreign" -> "foreign"
        else -> if (NativeTireRules.normalizePlate(d.client.plate, "kz_old").firstOrNull()?.isLetter() == true) "kz_old" else "kz_new"
    }

@Composable
fun TireVehicleFields(response: RequestFormResponse, draft: TireDraft, change: (TireDraft) -> Unit) {
    val format = tirePlateFormat(draft)
    // Switching format clears the plate, the country and the nonstandard flag, so a plate typed
    // under one format never carries over to another. It also sets the client kind: "foreign" and
    // "none" map to themselves, and every other format maps to "kz".
    Picker("Формат госномера", NativeTireRules.formats.first { it.first == format }.second, NativeTireRules.formats) { value ->
        change(draft.copy(
            plateFormat = value,
            plateCountry = "",
            nonstandard = false,
            client = draft.client.copy(
                kind = when (value) { "foreign" -> "foreign"; "none" -> "none"; else -> "kz" },
                plate = ""
            ),
        ))
    }
    if (format != "none") {
        // Each keystroke is normalized for the active format before it is stored.
        Field("Госномер", draft.client.plate) { value ->
            change(draft.copy(client = draft.client.copy(plate = NativeTireRules.normalizePlate(value, format))))
        }
        if (format == "foreign") {
            Field("Страна регистрации", draft.plateCountry) { change(draft.copy(plateCountry = it.take(60))) }
            Note("Иностранный номер будет отправлен администратору на проверку.")
        } else {
            Text(if (format == "kz_new") "Пример: 123 ABC 14 или 123 AB 14" else "Пример: S 123 ABC")
            SettingsCheck("Нестандартный номер - на проверку администратору", draft.nonstandard) {
                change(draft.copy(nonstandard = it))
            }
        }
    }

    SettingsCheck("Нет марки или модели в справочнике", draft.customVehicle) {
        // Either direction of the toggle resets both catalog ids and both free texts, so no stale
        // selection survives the switch.
        change(draft.copy(customVehicle = it, client = draft.client.copy(
            make = 0, model = 0, makeText = "", modelText = ""
        )))
    }
    if (draft.customVehicle) {
        Field("Марка автомобиля", draft.client.makeText) { value ->
            change(draft.copy(client = draft.client.copy(makeText = value.take(80))))
        }
        Field("Модель автомобиля", draft.client.modelText) { value ->
            change(draft.copy(client = draft.client.copy(modelText = value.take(100))))
        }
        Note("Заявку можно оформить. Новую марку и модель затем проверит администратор.")
    } else {
        // The label falls back to the typed make text, then to a prompt. Picking a make resets the
        // model, because the model list depends on the make.
        Picker("Марка", response.makes.firstOrNull { it.id == draft.client.make }?.name ?: draft.client.makeText.ifBlank { "Выберите марку" }, response.makes.map { it.id.toString() to it.name }) { value ->
            change(draft.copy(client = draft.client.copy(make = value.toLong(), model = 0, makeText = "", modelText = "")))
        }
        val models = response.models.filter { it.makeId == draft.client.make }
        if (draft.client.make > 0 && models.isEmpty()) Note("Моделей этой марки пока нет. Отметьте ввод новой модели выше.")
        // Picking a model also copies its vehicleTypeId into the type. A model whose catalog row
        // had no type id therefore sets the type to 0.
        Picker("Модель", models.firstOrNull { it.id == draft.client.model }?.name ?: draft.client.modelText.ifBlank { "Выберите модель" }, models.map { it.id.toString() to it.name }) { value ->
            val model = models.first { it.id == value.toLong() }
            change(draft.copy(client = draft.client.copy(model = model.id, type = model.vehicleTypeId)))
        }
    }
    // The type can still be set by hand after a model has filled it in.
    Picker("Тип автомобиля", response.vehicleTypes.firstOrNull { it.id == draft.client.type }?.name ?: "Выберите тип", response.vehicleTypes.map { it.id.toString() to it.name }) { value ->
        change(draft.copy(client = draft.client.copy(type = value.toLong())))
    }
}

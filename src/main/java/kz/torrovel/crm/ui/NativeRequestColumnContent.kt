/*
 * Renders the vehicle step of a request form with Compose: photo and voice recognition (outside
 * demo mode), a plate-kind selector, a plate field, and make, model and body-type pickers. All
 * state lives in MutableState objects passed in by the caller and is read and written through
 * delegated properties, so edits here recompose every reader of those states. Recognition and
 * plate typing set lookupInput to a kind/value pair, while kind switches and picker changes set it
 * to null. Changing the make, model or body type also empties the selected services.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeLookup
import kz.torrovel.crm.data.RecognitionDraft
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.recognition.KnownVehicleName

internal class NativeRequestColumnContent(
    private val demo: Boolean, private val response: RequestFormResponse, private val api: MobileApi,
    private val bearer: String, private val branch: Long, private val photoEnabled: Boolean,
    private val entry: String, private val onEntryConsumed: () -> Unit,
    private val voiceEnabled: Boolean,
    private val makeOptions: List<Pair<String, String>>,
    private val modelOptions: List<Pair<String, String>>,
    private val lookupInputState: MutableState<Pair<String, String>?>,
    private val candidatesState: MutableState<List<JsonObject>>,
    private val conflictState: MutableState<Boolean>,
    private val draftState: MutableState<NativeDraft>,
    private val lookupState: MutableState<String>,
) {
    /**
     * Each delegate reads and writes the caller's MutableState directly, so an assignment here is
     * visible outside this class.
     */
    private var draft by draftState
    private var lookupInput by lookupInputState
    private var known by candidatesState
    private var showConflict by conflictState
    private var lookup by lookupState

    @Composable
    fun ColumnScope.Content() {
        val form = response
        FormStep(
            2,
            "Автомобиль",
            "Госномер, марка, модель и тип кузова",
        )
        if (!demo) {
            // Pairs each model with its make's name; a model whose makeId matches no make is
            // dropped. The list is rebuilt only when form.makes or form.models change.
            val names = remember(form.makes, form.models) {
                form.models.mapNotNull { model ->
                    form.makes.find { it.id == model.makeId }?.let {
                        KnownVehicleName(it.name, model.name)
                    }
                }
            }
            val makeNames = form.makes.map { it.name }
            // Shared callback for photo and voice results: it resets the lookup state, merges the
            // parsed fields into the draft through NativeLookup.recognized and sets the status
            // text.
            fun recognized(parsed: RecognitionDraft) {
                lookupInput = null; known = emptyList(); showConflict = false
                draft = NativeLookup.recognized(draft, parsed, form)
                lookup = "Распознанные данные подставлены"
                // A phone takes priority over a plate. For example, a blank phone and plate
                // "123ABC02" give "plate" to "123ABC02", and if both are blank lookupInput stays
                // null.
                lookupInput = parsed.phone.takeIf { it.isNotBlank() }?.let { "phone" to it }
                    ?: parsed.plateNumber.takeIf { it.isNotBlank() }?.let { "plate" to it }
            }
            // start fires only when the screen was entered with "photo"; voice input below
            // uses "voice" the same way.
            NativePhotoInput(
                api,
                bearer,
                branch,
                photoEnabled,
                makeNames,
                names,
                ::recognized,
                start = entry == "photo",
                onStarted = onEntryConsumed,
            )
            NativeVoiceInput(
                api,
                bearer,
                branch,
                voiceEnabled,
                ::recognized,
                start = entry == "voice",
                onStarted = onEntryConsumed,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first value of each pair is stored in draft.kind, and the selected button gets a
            // filled background. A switch clears the plate, and when noPhone is set and the name
            // equals the plate ignoring case, the name is cleared too.
            listOf("kz" to "Казахстан", "foreign" to "Иностранный", "none" to "Без номера").forEach { (value, label) ->
                OutlinedButton(
                    onClick = {
                        lookupInput = null; known = emptyList(); showConflict = false
                        val name = if (draft.noPhone && draft.name.equals(draft.plate, true)) "" else draft.name
                        draft = draft.copy(name = name, plate = "", kind = value)
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = if (draft.kind == value) Color(0xFF163858) else Color.Transparent),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 10.dp),
                ) { KindLabel(label) }
            }
        }
        // There is no plate field for the "none" kind.
        if (draft.kind != "none") Field(
            if (draft.kind == "kz") "Госномер Казахстана" else "Госномер",
            draft.plate,
            { raw ->
                val plate = raw.uppercase()
                // A changed plate detaches the previously found vehicle together with its client
                val base = if (draft.vehicleId > 0L) NativeLookup.clearVehicle(draft).copy(name = "", phone = "", customerId = 0L) else draft
                // With noPhone set, the name follows the plate while it is blank or still equals
                // the old plate. Typing "a" and then "ab" therefore sets the name to "A" and then
                // to "AB".
                draft = base.copy(
                    name = if (base.noPhone && (base.name.isBlank() || base.name.equals(draft.plate, true))) plate else base.name,
                    plate = plate,
                )
                // Every keystroke clears the candidates, the conflict flag and the status text,
                // and requests a plate lookup.
                known = emptyList(); showConflict = false; lookup = ""; lookupInput = "plate" to plate
            },
        )
        // The label falls back to the free-text makeText and then to "Выберите".
        val make = form.makes.find { it.id == draft.make }?.name ?: draft.makeText?.takeIf { it.isNotBlank() } ?: "Выберите"
        // A new make resets the model, the services and both free texts.
        Picker("Марка", make, makeOptions, { draft = draft.copy(make = it.toLong(), model = 0L, services = emptyList(), makeText = "", modelText = ""); lookupInput = null })
        // A model's label is shown only if it belongs to the current make. Picking a model also
        // sets the body type from its vehicleTypeId.
        Picker("Модель", form.models.find { it.id == draft.model && it.makeId == draft.make }?.name ?: draft.modelText?.takeIf { it.isNotBlank() } ?: "Выберите", modelOptions,
            { value -> lookupInput = null; val selected = form.models.first { it.id == value.toLong() }; draft = draft.copy(model = selected.id, type = selected.vehicleTypeId, services = emptyList(), modelText = "") })
        // Choosing a body type by hand overrides the type that came from the model.
        Picker("Тип кузова", form.vehicleTypes.find { it.id == draft.type }?.name ?: "Выберите", form.vehicleTypes.map { it.id.toString() to it.name }, { draft = draft.copy(type = it.toLong(), services = emptyList()); lookupInput = null })
    }

}

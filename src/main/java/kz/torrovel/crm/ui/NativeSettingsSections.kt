/*
 * Draws the settings sections opened from the menu and sends their edits to the server. Each
 * section composable reads the settings JSON passed as current and keeps its edits in Compose
 * state remembered against that object. On save it launches a save function or action on its own
 * coroutine scope, handing over the shared busy, data and error holders and the operationIds map.
 * The Save buttons are disabled while busy is true, and SectionNote shows whatever non-blank text
 * is left in error. The notification section also keeps two switches in this phone's
 * SharedPreferences, which are written as soon as they change.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

/** MENU's settings sections that NativeSettings opens by slug, with their titles and the right each needs. */
internal val settingsSections = linkedMapOf(
    "ai" to "Распознавание", "home" to "Главная и меню", "services" to "Услуги и тарифы",
    "notifications" to "Уведомления о мойке", "security" to "Безопасность", "permissions" to "Роли и права",
)

/**
 * Subtitle for each section button when the menu is expanded. It uses the same slugs as
 * settingsSections, and a slug missing here gets an empty subtitle through orEmpty.
 */
private val sectionNotes = mapOf(
    "ai" to "Фото и голос в новой заявке", "home" to "Шиномонтаж, меню производства", "services" to "Категории, услуги, типы кузова",
    "notifications" to "Окончание мойки, звук", "security" to "Пароли", "permissions" to "Права сотрудников",
)

/**
 * MENU's "Другие настройки": opens the list of the sections above; each is read and saved on the settings
 * screen, which needs services_manage.
 */
@Composable
fun NativeSettingsMenu(capabilities: Set<String>, open: (String) -> Unit) {
    // Without services_manage the menu renders nothing and creates no state, because it returns
    // before the remember call.
    if ("services_manage" !in capabilities) return
    // Remembered without a key, so the open or closed state survives recomposition but resets when
    // the menu leaves composition.
    val expanded = remember { mutableStateOf(false) }
    // When closed, the subtitle lists every section title in insertion order, since linkedMapOf
    // keeps it: "Распознавание, Главная и меню, …". When open, the subtitle is empty and the
    // section buttons below take its place.
    MenuButton("Другие настройки", if (expanded.value) "" else settingsSections.values.joinToString(", ")) { expanded.value = !expanded.value }
    if (expanded.value) settingsSections.forEach { (slug, title) -> MenuButton(title, sectionNotes[slug].orEmpty()) { open(slug) } }
}

/** The server's message after a save, or its error. */
@Composable
private fun SectionNote(error: MutableState<String?>) = error.value?.takeIf(String::isNotBlank)?.let { Note(it) }

/**
 * Edits the photo and voice recognition switches. Both are seeded from current's "ai" object and
 * remembered with current as key, so a new settings object discards unsaved changes. Save passes
 * the state holders themselves, not their values, so saveAiFlags reads the switches as they are
 * when it runs. The button is disabled while busy is true.
 */
@Composable
fun NativeAiSettings(
    current: JsonObject, operationIds: MutableMap<Map<String, String>, String>, api: MobileApi, bearer: String, branch: Long,
    onSessionInvalid: () -> Unit, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val ai = obj(current, "ai")
    val photo = remember(current) { mutableStateOf(bool(ai, "photo_enabled")) }
    val voice = remember(current) { mutableStateOf(bool(ai, "voice_enabled")) }
    Heading("Распознавание")
    Note("Новая заявка заполняется по фото автомобиля и по голосу, когда распознавание включено.")
    SettingsCheck("Распознавание по фото", photo.value) { photo.value = it }
    SettingsCheck("Распознавание голоса", voice.value) { voice.value = it }
    Button(onClick = { scope.launch { saveAiFlags(photo, voice, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error) } }, enabled = !busy.value) { Text("Сохранить") }
    SectionNote(error)
}

/** Flips the tire service switch and saves the home features at once. */
internal fun onToggleTireService(
    scope: CoroutineScope, tireService: MutableState<Boolean>, operationIds: MutableMap<Map<String, String>, String>, api: MobileApi, bearer: String,
    branch: Long, onSessionInvalid: () -> Unit, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, error: MutableState<String?>,
) {
    // The switch is flipped before the coroutine starts, so the UI shows the new value at once and
    // the save action reads the flipped value from the holder.
    tireService.value = !tireService.value
    scope.launch { SaveHomeFeaturesAction(tireService, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error).run() }
}

/** Saves the home features, then the ERP home slots. */
internal fun onSaveHomeSettings(
    scope: CoroutineScope, tireService: MutableState<Boolean>, slots: MutableState<List<String>>, operationIds: MutableMap<Map<String, String>, String>,
    api: MobileApi, bearer: String, branch: Long, onSessionInvalid: () -> Unit, busy: MutableState<Boolean>, data: MutableState<JsonObject?>,
    error: MutableState<String?>,
) {
    // Both saves run in one coroutine, one after the other. The slots save starts only after the
    // home features action's run has returned.
    scope.launch {
        SaveHomeFeaturesAction(tireService, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error).run()
        SaveErpSlotsAction(slots, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error).run()
    }
}

/**
 * Reloads the settings through LoadSettingsAction. Unlike the saves, it is given no operationIds
 * and no session callback.
 */
internal fun onReloadSettings(scope: CoroutineScope, api: MobileApi, bearer: String, branch: Long, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, error: MutableState<String?>) {
    scope.launch { LoadSettingsAction(api, bearer, branch, busy, data, error).run() }
}

/**
 * Edits the tire service switch on the home page and the order of the production menu's slots. The
 * switch saves immediately through a handler built from the same values, while the slots are only
 * sent when "Сохранить меню" is pressed. All edits are remembered with current as key, so a new
 * settings object resets them.
 */
@Composable
fun NativeHomeSettings(
    current: JsonObject, operationIds: MutableMap<Map<String, String>, String>, api: MobileApi, bearer: String, branch: Long,
    onSessionInvalid: () -> Unit, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val tireService = remember(current) { mutableStateOf(bool(obj(current, "home"), "tire_service_enabled")) }
    // The saved slot keys, in server order. A missing "erp_home_slots" array gives an empty list.
    val slots = remember(current) { mutableStateOf(current.getAsJsonArray("erp_home_slots")?.map { it.asString }.orEmpty()) }
    // Each available slot as a key to label pair, shown in the order of the JSON object's entries.
    val options = obj(current, "erp_home_options").entrySet().map { it.key to it.value.asString }
    Heading("Главная и меню")
    SettingsCheck("Шиномонтаж на главной", tireService.value) {
        // The handler is built and invoked at once (note the trailing call parentheses), so
        // ticking the box both toggles the value and launches the save.
        ToggleTireServiceHandler(scope, tireService, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error)()
    }
    Heading("Меню производства")
    Note("Разделы главной страницы производства, по порядку.")
    // A slot switched on goes to the end of the menu; switched off, it leaves it.
    options.forEach { (key, label) -> SettingsCheck(label, key in slots.value) { slots.value = if (it) slots.value + key else slots.value - key } }
    // Here the handler object itself is the onClick, so it runs only when the button is pressed.
    Button(
        onClick = SaveHomeSettingsHandler(scope, tireService, slots, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error),
        enabled = !busy.value,
    ) { Text("Сохранить меню") }
    SectionNote(error)
}

/**
 * Lists services or vehicle body types and edits one at a time. Here editing holds the row being
 * edited, or an empty JsonObject for a new one, and null shows the list. This state is remembered
 * without a key, so it survives a reload of current. Switching the chip clears editing so a
 * service form never stays open on the body tab.
 */
@Composable
fun NativeServiceSettings(
    current: JsonObject, operationIds: MutableMap<Map<String, String>, String>, api: MobileApi, bearer: String, branch: Long,
    onSessionInvalid: () -> Unit, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val section = remember { mutableStateOf("services") }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val addingCategory = remember { mutableStateOf(false) }
    val categoryName = remember { mutableStateOf("") }
    // Category id to name pairs, used for the picker and to show names instead of ids.
    val categories = obj(current, "service_categories").entrySet().map { it.key to it.value.asString }
    // Body types drive both the per-type price fields of a service and the list on the bodies tab.
    val types = rows(current, "vehicle_types")
    Heading("Услуги и тарифы")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("services" to "Услуги", "bodies" to "Типы кузова").forEach { (key, label) ->
            FilterChip(section.value == key, { section.value = key; editing.value = null }, { Text(label) })
        }
    }
    SectionNote(error)
    // Copied to a local val so the null check below applies to every later use of item.
    val item = editing.value
    if (item != null) {
        // Form fields are remembered with the edited row as key, so choosing another row reseeds
        // them from that row.
        val name = remember(item) { mutableStateOf(text(item, "name")) }
        // A new service defaults to the first category's id, or an empty string when there are no
        // categories.
        val category = remember(item) { mutableStateOf(text(item, "category").ifEmpty { categories.firstOrNull()?.first.orEmpty() }) }
        val percent = remember(item) { mutableStateOf(text(item, "performer_percent").ifEmpty { "0" }) }
        // One price entry per vehicle type id, seeded from the item's "prices" object, so the map
        // always has exactly the current types as keys.
        val prices = remember(item) { mutableStateMapOf<String, String>().apply { types.forEach { put(text(it, "id"), text(obj(item, "prices"), text(it, "id"))) } } }
        Field("Название", name.value) { name.value = it }
        // Category, percent and prices apply only to services; a body type edits just its name.
        if (section.value == "services") {
            Picker("Категория", categories.firstOrNull { it.first == category.value }?.second ?: "Выберите", categories) { category.value = it }
            Field("Процент исполнителя", percent.value) { percent.value = it }
            types.forEach { type -> Field("Цена · " + text(type, "name"), prices[text(type, "id")].orEmpty()) { prices[text(type, "id")] = it } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save needs a non-blank name. saveServiceItem also receives the section and editing
            // holders, so it knows which kind of item it saves and can close the form.
            Button(onClick = {
                scope.launch { saveServiceItem(item, section, name, branch, prices, category, percent, operationIds, api, bearer, onSessionInvalid, busy, data, error, editing) }
            }, enabled = !busy.value && name.value.isNotBlank()) { Text("Сохранить") }
            // Cancel drops the edits without saving, since the field states live only as long as
            // the item stays open.
            TextButton(onClick = { editing.value = null }, enabled = !busy.value) { Text("Отмена") }
        }
    } else if (section.value == "services") {
        Note("Категории: " + categories.joinToString(", ") { it.second })
        // A category is added inline; the field is cleared each time the add button opens it.
        if (addingCategory.value) {
            Field("Название категории", categoryName.value) { categoryName.value = it }
            Button(onClick = {
                scope.launch { saveServiceCategory(categoryName, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error, addingCategory) }
            }, enabled = !busy.value && categoryName.value.isNotBlank()) { Text("Сохранить категорию") }
        } else TextButton(onClick = { categoryName.value = ""; addingCategory.value = true }) { Text("Добавить категорию") }
        // Each service's subtitle is category · percent · tariffs, and only types with a non-blank
        // price are listed. For example, category "1" named "Мойка", performer_percent 30 and
        // prices {"2":"5000"} with type 2 "Седан" give "Мойка · 30% · Седан 5000 ₸". An unknown
        // category id is shown as the raw id.
        rows(current, "services").forEach { row ->
            val tariffs = types.mapNotNull { t -> text(obj(row, "prices"), text(t, "id")).takeIf(String::isNotBlank)?.let { text(t, "name") + " " + it + " ₸" } }
            MenuButton(text(row, "name"), (categories.firstOrNull { it.first == text(row, "category") }?.second ?: text(row, "category")) +
                " · " + text(row, "performer_percent") + "% · " + tariffs.joinToString(", ")) { editing.value = row }
        }
        // An empty JsonObject opens the form as a new service, with the defaults above.
        Button(onClick = { editing.value = JsonObject() }, enabled = !busy.value) { Text("Добавить услугу") }
    } else {
        // Body types are listed by name only; tapping one opens it in the same edit form.
        types.forEach { row -> MenuButton(text(row, "name"), "") { editing.value = row } }
        Button(onClick = { editing.value = JsonObject() }, enabled = !busy.value) { Text("Добавить тип кузова") }
    }
}

/**
 * Edits the branch-wide wash finish notifications, which are sent to the server, and below them
 * this phone's own notification switches, which are stored locally.
 */
@Composable
fun NativeNotificationSettings(
    current: JsonObject, operationIds: MutableMap<Map<String, String>, String>, api: MobileApi, bearer: String, branch: Long,
    onSessionInvalid: () -> Unit, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val n = obj(current, "wash_notifications")
    // Lead and repeat minutes are kept as the raw text typed in, with no number check here, and
    // saveWashNotifications reads them from the holders.
    val lead = remember(current) { mutableStateOf(text(n, "lead_minutes")) }
    val repeat = remember(current) { mutableStateOf(text(n, "repeat_minutes")) }
    val enabled = remember(current) { mutableStateOf(bool(n, "enabled")) }
    val sound = remember(current) { mutableStateOf(bool(n, "sound")) }
    val vibration = remember(current) { mutableStateOf(bool(n, "vibration")) }
    val untilReady = remember(current) { mutableStateOf(bool(n, "until_ready")) }
    // Role codes that receive the notification. A missing "roles" array gives an empty set.
    val roles = remember(current) { mutableStateOf(n.getAsJsonArray("roles")?.map { it.asString }?.toSet().orEmpty()) }
    Heading("Уведомления о мойке")
    SettingsCheck("Уведомлять об окончании мойки", enabled.value) { enabled.value = it }
    Field("За сколько минут до конца", lead.value) { lead.value = it }
    Field("Повторять через, мин", repeat.value) { repeat.value = it }
    SettingsCheck("Звук", sound.value) { sound.value = it }
    SettingsCheck("Вибрация", vibration.value) { vibration.value = it }
    SettingsCheck("Повторять, пока авто не готово", untilReady.value) { untilReady.value = it }
    Note("Кому приходят уведомления")
    // One box per role in "notify_role_labels". Ticking one adds its code to the set and unticking
    // removes it, so duplicates cannot occur.
    obj(current, "notify_role_labels").entrySet().forEach { (code, label) ->
        SettingsCheck(label.asString, code in roles.value) { roles.value = if (it) roles.value + code else roles.value - code }
    }
    Button(onClick = {
        scope.launch { saveWashNotifications(lead, repeat, enabled, sound, vibration, untilReady, roles, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error) }
    }, enabled = !busy.value) { Text("Сохранить") }
    SectionNote(error)
    // This phone's own switches, read by SyncWorker (wash finish) and TireBookingNotifications.
    val prefs = LocalContext.current.getSharedPreferences("fenix_native_settings", Context.MODE_PRIVATE)
    // Both phone switches default to true when nothing has been stored yet.
    val phoneOn = remember { mutableStateOf(prefs.getBoolean("notifications_enabled", true)) }
    val phoneSound = remember { mutableStateOf(prefs.getBoolean("sound_enabled", true)) }
    Heading("На этом телефоне")
    // Each change is written straight away with apply, which saves to disk in the background, so
    // these switches need no Save button.
    SettingsCheck("Показывать уведомления", phoneOn.value) { phoneOn.value = it; prefs.edit().putBoolean("notifications_enabled", it).apply() }
    SettingsCheck("Со звуком", phoneSound.value) { phoneSound.value = it; prefs.edit().putBoolean("sound_enabled", it).apply() }
}

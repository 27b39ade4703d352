/*
 * Compose settings screens for staff, passwords and permissions, each reading a JsonObject payload
 * and writing through a suspend save callback. Each request is a flat string map whose action key
 * (such as "save_staff" or "set_staff_password") carries an empty value, plus the fields it needs.
 * Save returns true on success, and the editor and confirm dialogs close only on true. While busy
 * is true, the buttons that write or cancel are disabled.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * Masked, single-line, full-width text field used for every password input on these screens.
 */
@Composable
private fun SecretField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}

/**
 * Lists the branch's staff with edit, fire and delete actions, and hosts two dialogs driven by
 * nullable state. The editor dialog opens when editor is non-null: an empty JsonObject means
 * create and a staff row means edit. The confirm dialog opens when confirm holds an action key and
 * the row it targets. Tire mode, derived from the branch unit code, narrows the role lists, swaps
 * the shift hours and hides commission.
 */
@Composable
fun NativeStaffSettings(
    data: JsonObject,
    busy: Boolean,
    error: String,
    save: suspend (Map<String, String>) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    val editor = remember { mutableStateOf<JsonObject?>(null) }
    val confirm = remember { mutableStateOf<Pair<String, JsonObject>?>(null) }
    // A missing "branch" object makes the let yield null, which is not equal to "tires", so the
    // branch falls back to non-tire mode.
    val tire = data.getAsJsonObject("branch")?.let { text(it, "unit_code") } == "tires"
    // Shift labels depend on branch type, so a first shift reads 08:00–19:00 for tires and
    // 10:00–22:00 otherwise.
    val shift1 = if (tire) "08:00–19:00" else "10:00–22:00"
    val shift2 = if (tire) "19:00–08:00" else "22:00–10:00"
    // Tire branches only offer tire-related roles and specialties
    val staffRoles = data.getAsJsonObject("staff_roles").entrySet().map { it.key to it.value.asString }
        .filter { !tire || it.first in setOf("owner","manager","administrator","tire_worker","tire_assistant","other") }
    // Specialty checkboxes in the editor; in tire mode only tire_worker and tire_assistant remain.
    val roles = data.getAsJsonObject("specialty_labels").entrySet().map { it.key to it.value.asString }
        .filter { !tire || it.first in setOf("tire_worker","tire_assistant") }
    Heading("Сотрудники")
    Note("Точка: " + text(data.getAsJsonObject("branch"), "name"))
    if (tire) Note("Начисление задаётся в тарифе каждой услуги и делится между её исполнителями. Личный процент сотрудника не заменяет ставку услуги.")
    Button(
        onClick = { editor.value = JsonObject() },
    ) { Text("Добавить сотрудника") }
    rows(data, "staff").forEach { row ->
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(text(row, "name"), fontWeight = FontWeight.SemiBold)
                    // Shows the translated role label when the code is in the filtered staffRoles,
                    // otherwise the server-provided role_name.
                    Note(staffRoles.firstOrNull { it.first == text(row, "role") }?.second ?: text(row, "role_name"))
                    Note("Телефон: " + text(row, "phone_display"))
                    // Any shift value other than "second", including empty, displays as the first
                    // shift.
                    Note("Смена: " + if (text(row, "shift") == "second") shift2 else shift1)
                    if (!tire) Note("Процент: " + text(row, "commission") + "%")
                }
                // The active/inactive pill appears only when the payload flag
                // mobile_branch_operations is "true".
                if (text(data, "mobile_branch_operations") == "true") StatusPill(if (text(row, "active") == "true") "active" else "inactive")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        editor.value = row
                    },
                ) { Text("Редактировать") }
                Button(
                    onClick = {
                        confirm.value = "staff_fire" to row
                    },
                ) { Text("Уволить") }
                // Delete is offered only for staff without a login; staff with a login can only be
                // fired.
                if (text(row, "login").isEmpty())
                    Button(
                        onClick = {
                            confirm.value = "staff_delete" to row
                        },
                    ) { Text("Удалить") }
            }
        }
    }
    // Keying every remember on base reinitialises the form whenever a different row (or a fresh
    // create object) opens the editor.
    editor.value?.let { base ->
        val name = remember(base) { mutableStateOf(text(base, "name")) }
        val phone = remember(base) { mutableStateOf(text(base, "phone")) }
        // New staff default to "washer", or to "tire_worker" in tire mode.
        val role = remember(base) { mutableStateOf(text(base, "role").ifEmpty { if (!tire) "washer" else "tire_worker" }) }
        val commission = remember(base) { mutableStateOf(text(base, "commission").ifEmpty { "0" }) }
        val shift = remember(base) { mutableStateOf(text(base, "shift").ifEmpty { "first" }) }
        val access = remember(base) { mutableStateOf(text(base, "access") == "true") }
        val login = remember(base) { mutableStateOf(text(base, "login")) }
        // The password always starts empty; existing passwords are never loaded into the form.
        val password = remember(base) { mutableStateOf("") }
        val allowedSpecialties = remember(base) {
            mutableStateOf(base.getAsJsonArray("specialties")?.map { it.asString }?.toSet() ?: emptySet())
        }
        // Save is enabled only when the name is non-blank, a role is set and nothing is busy. If
        // access is on, a non-blank login is also required, plus either a new password or an
        // existing id. For example, editing staff id "7" with access on and an empty password is
        // allowed, while creating one is not.
        AlertDialog(
            onDismissRequest = { if (!busy) editor.value = null },
            confirmButton = { Button(onClick = {
                scope.launch {
                    val id = text(base, "id")
                    // An empty id selects creation: the map gets key "create_staff" with staff_id
                    // "", otherwise "save_staff" with the real id.
                    val prefix = if (id.isEmpty()) "create_" else "save_"
                    val saved = save(
                        buildMap {
                            put(prefix + "staff", "")
                            put("staff_id", id)
                            put("name", name.value)
                            put("phone", phone.value)
                            put("role", role.value)
                            // The same shift value is sent under both admin_shift and staff_shift.
                            put("admin_shift", shift.value)
                            put("specialties", allowedSpecialties.value.joinToString(","))
                            // percent is included only for these four roles. In tire mode the
                            // field is hidden, so the stored commission (or the default "0") is
                            // what gets sent.
                            if (role.value in listOf("washer","detailer","tire_worker","oil_worker"))
                                put("percent", commission.value)
                            put("staff_shift", shift.value)
                            // The checkbox state is encoded as "on" when set and an empty string
                            // when cleared.
                            put("access", if (access.value) "on" else "")
                            put("login", login.value)
                            // When access is off the password is always sent empty, whatever was
                            // typed.
                            put("password", if (access.value) password.value else "")
                        },
                    )
                    // On failure the dialog stays open with the entered values, so the error note
                    // can be read.
                    if (saved) editor.value = null
                }
            }, enabled = name.value.isNotBlank() && role.value.isNotEmpty() && (!access.value || (login.value.isNotBlank() && (password.value.isNotEmpty() || text(base, "id").isNotEmpty()))) && !busy) { Text("Сохранить") } },
            dismissButton = { TextButton(onClick = { editor.value = null }, enabled = !busy) { Text("Отмена") } },
            title = { Text(if (text(base, "id").isEmpty()) "Добавить сотрудника" else "Редактировать сотрудника") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Field("Имя сотрудника", name.value, { name.value = it })
                    PhoneField("Телефон", phone.value) { phone.value = it }
                    // The "manager" role is offered only when the payload's owner flag is "true";
                    // every other filtered role is always offered.
                    Picker("Должность", staffRoles.firstOrNull { it.first == role.value }?.second ?: role.value, staffRoles.filter { text(data, "owner") == "true" || it.first != "manager" }) { role.value = it }
                    // Only administrators get a shift picker, yet the current shift value is
                    // submitted for every role.
                    if (role.value == "administrator") Picker("Смена", if (shift.value == "second") "Вторая · $shift2" else "Первая · $shift1", listOf("first" to "Первая · $shift1","second" to "Вторая · $shift2")) { shift.value = it }
                    if (!tire && role.value in listOf("washer","detailer","tire_worker","oil_worker")) Field("Процент сотрудника", commission.value, { commission.value = it })
                    Text("Дополнительные специальности")
                    // The checkbox for the primary role always shows as checked and ignores
                    // clicks. Other codes are added to or removed from the extra specialties set.
                    roles.forEach { (code, label) -> SettingsCheck(label, code == role.value || (allowedSpecialties.value.contains(code))) { if (code != role.value) allowedSpecialties.value = if (it) allowedSpecialties.value + code else allowedSpecialties.value - code } }
                    SettingsCheck("Доступ в кабинет", access.value) { access.value = it }
                    if (access.value) {
                        Field("Логин", login.value, { login.value = it })
                        SecretField("Новый пароль", password.value) { password.value = it }
                        Note("При редактировании оставьте пароль пустым, чтобы сохранить текущий.")
                    }
                    // The error string supplied by the caller is rendered inside the dialog rather
                    // than on the page.
                    if (error.isNotBlank()) Note(error)
                }
            },
        )
    }
    // Fire and delete share one dialog: the stored action key plus staff_id is sent, and the
    // dialog closes only on a successful save.
    confirm.value?.let { (action, row) ->
        AlertDialog(
            onDismissRequest = { if (!busy) confirm.value = null },
            confirmButton = { TextButton(onClick = { scope.launch { if (save(mapOf(action to "", "staff_id" to text(row, "id")))) confirm.value = null } }, enabled = !busy) { Text("Подтвердить") } },
            dismissButton = { TextButton(onClick = { confirm.value = null }, enabled = !busy) { Text("Отмена") } },
            title = { Text(if (action == "staff_fire") "Уволить сотрудника?" else "Удалить сотрудника?") },
            text = { Text(text(row, "name")) },
        )
    }
}

/**
 * Lets any user change their own password and, for owners only, set another user's permanent
 * password.
 */
@Composable
fun NativeSecuritySettings(
    data: JsonObject,
    busy: Boolean,
    onLogout: () -> Unit,
    save: suspend (Map<String, String>) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    Heading("Безопасность")
    val own = remember { mutableStateOf("") }
    val confirmOwn = remember { mutableStateOf("") }
    Heading("Мой пароль")
    SecretField("Новый пароль", own.value) { own.value = it }
    SecretField("Повторите пароль", confirmOwn.value) { confirmOwn.value = it }
    Note("После изменения пароля войдите заново.")
    // The own password must be at least 8 characters and match its repetition. A successful save
    // triggers onLogout so the user signs in again.
    Button(
        onClick = { scope.launch { val ok = save(mapOf("change_passwords" to "", "password" to own.value)); if (ok) onLogout() } },
        enabled = !busy && own.value.length >= 8 && own.value == confirmOwn.value,
    ) { Text("Изменить и выйти") }
    // The staff password section is composed only when the owner flag is "true".
    if (text(data, "owner") == "true") {
        Heading("Установить пароль сотруднику")
        // Picker entries map the user id to a label such as "Name · login".
        val users = rows(data, "security_users").map { text(it, "id") to text(it, "full_name") + " · " + text(it, "login") }
        val selected = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val confirmation = remember { mutableStateOf("") }
        Picker("Пользователь", users.firstOrNull { it.first == selected.value }?.second ?: "Выберите сотрудника", users) { selected.value = it }
        SecretField("Новый постоянный пароль", password.value) { password.value = it }
        SecretField("Повторите пароль", confirmation.value) { confirmation.value = it }
        // Sends the chosen staff_id with the new password. It stays disabled until a user is
        // picked and the 8-character and match rules hold.
        Button(onClick = { scope.launch { save(mapOf("set_staff_password" to "", "staff_id" to selected.value, "password" to password.value)) } }, enabled = !busy && selected.value.isNotEmpty() && password.value.length >= 8 && password.value == confirmation.value) { Text("Сохранить пароль") }
    }
}

/**
 * Edits one user's permission codes, chosen through a picker, as a set of checkboxes saved as a
 * comma-joined list.
 */
@Composable
fun NativePermissionSettings(data: JsonObject, busy: Boolean, save: suspend (Map<String, String>) -> Boolean) {
    val scope = rememberCoroutineScope()
    val selected = remember { mutableStateOf("") }
    Heading("Роли и права")
    val users = rows(data, "permission_users")
    Picker("Сотрудник", users.firstOrNull { text(it, "id") == selected.value }?.let { text(it, "name") } ?: "Выберите сотрудника", users.map { text(it, "id") to text(it, "name") }) { selected.value = it }
    // Until a listed user is selected, composition stops here and no checkboxes or save button are
    // shown.
    val row = users.firstOrNull { text(it, "id") == selected.value } ?: return
    // Keying on row resets the checked set to the server's "allowed" list whenever another user is
    // selected.
    val allowed = remember(row) { mutableStateOf(row.getAsJsonArray("allowed").map { it.asString }.toSet()) }
    // One checkbox per entry in permission_labels, in the object's entry order; checking adds the
    // code and unchecking removes it.
    data.getAsJsonObject("permission_labels").entrySet().map { it.key to it.value.asString }.forEach { (code, label) ->
        SettingsCheck(label, code in allowed.value) { allowed.value = if (it) allowed.value + code else allowed.value - code }
    }
    // The set is joined with commas, so an empty selection sends permissions as an empty string.
    Button(onClick = { scope.launch { save(mapOf("save_permissions" to "", "staff_id" to selected.value, "permissions" to allowed.value.joinToString(","))) } }, enabled = !busy) { Text("Сохранить права") }
}

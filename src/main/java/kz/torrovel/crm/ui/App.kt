/*
 * The root of the ui package: a Text that swaps Russian strings for English or Kazakh ones, small
 * building blocks such as Panel, Picker and MenuButton, tenge and number formatting, JsonObject
 * readers, the sign-in screen and the signed-in workspace. NaRaThemeContent restores the saved
 * session at start, keeps the chosen language in LocalAppLanguage and hands its state holders to
 * the app content. NativeWorkspace is keyed by organization and user and holds every piece of
 * per-user state; its effects load the branch, watch the connection and refresh the outbox
 * journal. Every reload path goes through nativeWorkspaceReload under one shared Mutex. A 401
 * there is reported through the sessionRevoked flow, and the workspace whose bearer matches signs
 * out.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import kz.torrovel.crm.MainActivity
import kz.torrovel.crm.data.ApiFactory
import kz.torrovel.crm.data.ApiOrganization
import kz.torrovel.crm.data.BranchWorkspace
import kz.torrovel.crm.data.ConnectionStatus
import kz.torrovel.crm.data.EmployeeWorkspaceRoute
import kz.torrovel.crm.data.IdentityLoginRequest
import kz.torrovel.crm.data.IdentitySelectRequest
import kz.torrovel.crm.data.LoginRequest
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.SessionStore
import kz.torrovel.crm.data.WashNotificationsResponse
import kz.torrovel.crm.data.WorkspaceNavigation
import kz.torrovel.crm.ui.theme.ThemePreference
import retrofit2.HttpException
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.work.ListenableWorker
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.AdminDataResponse
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.DashboardStats
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeRules
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WebOutbox
import kz.torrovel.crm.data.WorkspaceItem
import kz.torrovel.crm.data.WorkspaceResponse
import kz.torrovel.crm.sync.CrmPush
import kz.torrovel.crm.sync.SyncWorker
import kz.torrovel.crm.sync.TireBookingNotifications
import kz.torrovel.crm.ui.theme.ThemeSelector

/** The language chosen on the login screen or in the menu; Text and the update texts read it. */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.RU }

/**
 * The ui package's text: the Russian text as written, or its English or Kazakh translation from the
 * translation tables when the chosen language has one.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
) {
    // The lookup gives null for RU or for a string missing from the chosen table, and the elvis
    // then shows the Russian text as written; with EN and no entry for "Повторить", "Повторить" is
    // shown.
    val shown = when (LocalAppLanguage.current) {
        AppLanguage.EN -> erpStatementEnglish[text]
        AppLanguage.KK -> erpStatementKazakh[text]
        AppLanguage.RU -> null
    } ?: text
    // The fully qualified name is needed here: a plain Text call would resolve to this function
    // and call itself without end.
    androidx.compose.material3.Text(
        shown, modifier, color, fontSize, fontWeight = fontWeight, style = style,
        maxLines = maxLines, overflow = overflow, textAlign = textAlign, lineHeight = lineHeight,
    )
}

/**
 * A full-width card with 14dp corners; the content lambda runs in a ColumnScope with 8dp gaps, so
 * callers can use weight and alignment inside it.
 */
@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * Bold 18sp, translated like every Text in this package.
 */
@Composable
fun Heading(text: String) = Text(text, fontWeight = FontWeight.Bold, fontSize = 18.sp)

/**
 * Secondary text in the theme's onSurfaceVariant colour at 13sp.
 */
@Composable
fun Note(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)

/**
 * The label is translated, but the value reaches onChange exactly as typed, without trimming or
 * filtering.
 */
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

/** A dropdown of (value, label) options; selected is the label shown. */
@Composable
fun Picker(label: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    // Each Picker remembers its own open flag: the button sets it, and dismissing or choosing an
    // option clears it.
    var open by remember { mutableStateOf(false) }
    Box {
        // The button shows the caller's selected label, not the value that onSelect receives.
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) { Text("$label: $selected") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Only the title is shown; the value goes to onSelect, and the menu is closed before
            // the callback runs.
            options.forEach { (value, title) ->
                DropdownMenuItem(text = { Text(title) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}

/**
 * Every edit, pasted text included, keeps only digits and '+' and is then cut to 16 characters;
 * "+7 (701) 123-45-67" becomes "+77011234567", 12 characters.
 */
@Composable
fun PhoneField(label: String, value: String, onChange: (String) -> Unit) = OutlinedTextField(
    value, { onChange(it.filter { c -> c.isDigit() || c == '+' }.take(16)) }, Modifier.fillMaxWidth(),
    label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
)

@Composable
fun SettingsCheck(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row passes the negation of checked, and the Checkbox passes its own
    // new value, so both paths give the same result; the state itself belongs to the caller.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label, Modifier.weight(1f))
    }
}

@Composable
fun MenuButton(title: String, subtitle: String, onClick: () -> Unit) {
    // A clickable surface; a blank subtitle drops the second line, so calls such as
    // MenuButton(title, "") show the title alone.
    Surface(onClick = onClick, shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

@Composable
fun FormStep(number: Int, title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The step number is drawn in the theme's secondary colour at the heaviest weight, beside
        // the title and a smaller subtitle.
        Text("$number", fontWeight = FontWeight.Black, fontSize = 20.sp, color = MaterialTheme.colorScheme.secondary)
        Column {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

@Composable
fun Metric(title: String, value: String, modifier: Modifier = Modifier) {
    // On HOME three Metric cards share a row, each given weight(1f).
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Text(value, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
    }
}

/** "active" or "inactive" as a small coloured label. */
@Composable
fun StatusPill(status: String) {
    // Only the exact string "active" counts as active, so "", "ACTIVE" or any other status shows
    // as inactive.
    val active = status == "active"
    Surface(shape = RoundedCornerShape(10.dp), color = if (active) Green.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant) {
        Text(if (active) "Активен" else "Неактивен", Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontSize = 12.sp)
    }
}

val Muted = Color(0xFF91A7B8)
/**
 * Muted and muted would both compile to a getMuted getter on the JVM; the JvmName gives this one a
 * different name so the two do not clash.
 */
@get:JvmName("mutedColor") val muted = Muted
val Green = Color(0xFF3DDCB0)
/**
 * The same JvmName arrangement keeps green's getter apart from Green's.
 */
@get:JvmName("greenColor") val green = Green
val erpMuted = Color(0xFF91A7B8)
val erpAccent = Color(0xFF53D8B0)
val erpWarning = Color(0xFFFFBB72)

/**
 * A new NumberFormat is built for each call, using the Russian locale's grouping and decimal
 * comma. Only the maximum number of decimals is set, so trailing zeros are dropped; 1234567.5 with
 * two digits gives "1 234 567,5".
 */
private fun grouped(value: BigDecimal, digits: Int): String =
    NumberFormat.getNumberInstance(Locale("ru")).apply { maximumFractionDigits = digits }.format(value)

/**
 * Whole tenge: money(15000) gives "15 000 ₸".
 */
fun money(amount: Int): String = grouped(BigDecimal(amount), 0) + " ₸"
/**
 * Up to two decimals with NumberFormat's default half-even rounding; 1250.456 gives "1 250,46 ₸",
 * and 1250.00 gives "1 250 ₸".
 */
fun erpMoney(amount: BigDecimal): String = grouped(amount, 2) + " ₸"
/**
 * Quantities are shown with up to three decimals; 2.5 gives "2,5".
 */
fun erpNumber(value: BigDecimal): String = grouped(value, 3)

// Two-argument forms of the JsonObject helpers; a missing key or a JSON null gives the empty value.
internal fun text(obj: JsonObject, key: String): String = obj.text(key)
internal fun rows(obj: JsonObject, key: String): List<JsonObject> = obj.rows(key)
internal fun objectOrNull(obj: JsonObject, key: String): JsonObject? = obj.objectOrNull(key)
/**
 * A missing key yields a fresh empty JsonObject, so reads can be chained without null checks;
 * anything written into that empty object is not stored in obj.
 */
internal fun obj(obj: JsonObject, key: String): JsonObject = obj.objectOrNull(key) ?: JsonObject()
/**
 * Compares the key's text to "true" and "1" exactly, so "True", "yes", "0" and a missing key all
 * give false.
 */
internal fun JsonObject.bool(key: String): Boolean = text(key).let { it == "true" || it == "1" }
/**
 * The extension and this two-argument form would compile to the same static bool(JsonObject,
 * String) method; the JvmName keeps them apart.
 */
@JvmName("boolOf") internal fun bool(obj: JsonObject, key: String): Boolean = obj.bool(key)
/**
 * Missing or non-numeric text gives zero, so "12.50" gives 12.50, while "12,50" and "" both give
 * 0, the same as a real zero.
 */
internal fun JsonObject.decimal(key: String): BigDecimal = text(key).toBigDecimalOrNull() ?: BigDecimal.ZERO
/**
 * Gets its own JvmName for the same reason as boolOf: it would clash with the extension's static
 * method.
 */
@JvmName("decimalOf") internal fun decimal(obj: JsonObject, key: String): BigDecimal = obj.decimal(key)
/**
 * Parses through BigDecimal so "42.9" and "1e3" both work; toLong drops the fraction, so "42.9"
 * gives 42. A value beyond the Long range keeps only its low-order 64 bits, and unparsable text
 * gives 0.
 */
internal fun long(obj: JsonObject, key: String): Long = obj.text(key).toBigDecimalOrNull()?.toLong() ?: 0L

/** A screen's own title with a line under it. */
@Composable
fun NativeScreenTitle(title: String, subtitle: String) = Column {
    // The title uses Heading and the line under it uses Note, both translated.
    Heading(title)
    Note(subtitle)
}

/** A running load: a bar and what is being loaded. */
@Composable
fun NativeLoading(text: String) = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    // No progress value is passed, so the bar is indeterminate and spans the full width.
    LinearProgressIndicator(Modifier.fillMaxWidth())
    Note(text)
}

/** A failed load with its reason and a retry. */
@Composable
fun NativeError(message: String, onRetry: () -> Unit) = Column {
    // The reason is shown in the theme's error colour, and the retry button below it calls
    // onRetry.
    Text(message, color = MaterialTheme.colorScheme.error)
    TextButton(onClick = onRetry) { Text("Повторить") }
}

/** A card like Panel that can be tapped. */
@Composable
fun NativeCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The clickable modifier is added only when onClick is given, so a card without it gets no
    // ripple and no click semantics.
    Card(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** A label and its value on one line; strong shows the value in bold. */
@Composable
fun DetailLine(label: String, value: String, strong: Boolean = false) = Row(Modifier.fillMaxWidth()) {
    // The label takes the remaining width through weight, which pushes the value to the right
    // edge.
    Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(value, fontWeight = if (strong) FontWeight.Bold else null)
}

@Composable
internal fun NaRaThemeContent(useDark: Boolean, activity: MainActivity, pref: ThemePreference) {
    // loading starts true, and restoreSessionOnStart receives it together with session to report
    // when the saved session has been read.
    val loading = remember { mutableStateOf(true) }
    val demo = remember { mutableStateOf(false) }
    val session = remember { mutableStateOf<LoginResponse?>(null) }
    // The language is read from LanguageStore only on first composition; later changes go through
    // changeLanguage.
    val language = remember { mutableStateOf(LanguageStore.load(activity)) }
    val store = remember { SessionStore(activity) }
    // Remembered, so one MobileApi serves this content for its whole time in composition instead
    // of a new one on each recomposition.
    val api = remember { ApiFactory.create() }
    val scope = rememberCoroutineScope()
    // Keyed on store, which is itself remembered, so the restore runs once each time this content
    // enters composition.
    LaunchedEffect(store) { restoreSessionOnStart(store, session, loading) }
    // Push follows the session once it is known: bound for one that qualifies, cleared otherwise.
    LaunchedEffect(session.value, loading.value, demo.value) { bindCrmPushIfReady(activity, demo, loading, session) }
    // The content is built once from state holders, not their values, so it reads their current
    // values when it runs instead of being rebuilt.
    val content = remember { NaRaCrmAppContent(loading, demo, api, activity, scope, store, session, language) }
    // Because the current language value is provided here, every Text below recomposes with the
    // new table when the language changes.
    CompositionLocalProvider(LocalAppLanguage provides language.value) { content() }
}

internal fun changeLanguage(context: Context, language: MutableState<AppLanguage>, newLanguage: AppLanguage) {
    // The choice is saved first and then set in the state that NaRaThemeContent provides as
    // LocalAppLanguage.
    LanguageStore.save(context, newLanguage)
    language.value = newLanguage
}

/** The server's own error text of a refused call, else the fallback. */
internal fun serverError(error: Throwable, fallback: String): String =
    (error as? HttpException)?.let { http ->
        runCatching { JsonParser.parseString(http.response()?.errorBody()?.string()).asJsonObject.get("error").asString }.getOrNull()
    }?.takeIf { it.isNotBlank() } ?: fallback

@Composable
fun NativeLogin(
    api: MobileApi,
    language: AppLanguage,
    onLanguage: (AppLanguage) -> Unit,
    onDemo: () -> Unit,
    onSuccess: (LoginResponse) -> Unit,
) {
    // Tied to this composable, so a sign-in call still running is cancelled if the login screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // true is NaRa ID sign-in by phone or e-mail; false is company sign-in, with a company chosen
    // by slug and a login.
    var identity by remember { mutableStateOf(true) }
    var identifier by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Stays null until a company is picked, which keeps the company-mode Войти button disabled.
    var organization by remember { mutableStateOf<ApiOrganization?>(null) }
    var companies by remember { mutableStateOf<List<ApiOrganization>>(emptyList()) }
    // An answer that still needs a company choice; while it is set, the form is replaced by one
    // button per membership.
    var choice by remember { mutableStateOf<LoginResponse?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // A refusal shows the server's text; an answer without tokens is not a sign-in.
    fun submit(call: suspend () -> LoginResponse) {
        // busy is set and the old message cleared before the launch, so the buttons are disabled
        // on the next frame.
        busy = true
        message = ""
        scope.launch {
            try {
                val response = call()
                // requiresOrganization is checked before tokens, so an ok answer that needs a
                // company goes to the choice list even if it carries tokens; a failed answer, or
                // an ok one with neither, shows the server's error or the fallback.
                when {
                    response.ok && response.requiresOrganization -> choice = response
                    response.ok && response.tokens != null -> onSuccess(response)
                    else -> message = response.error ?: "Не удалось войти."
                }
            } catch (e: Exception) {
                // Any exception lands here; serverError shows the "error" field of an HTTP
                // refusal's body, and anything else shows "Нет связи с CRM.".
                message = serverError(e, "Нет связи с CRM.")
            } finally {
                // Runs in every outcome, so the form is enabled again after success, refusal or
                // failure.
                busy = false
            }
        }
    }
    // Runs on first composition and each mode switch. Companies are fetched only in company mode
    // and only while the list is empty, so a failed load is retried the next time the user
    // switches to it.
    LaunchedEffect(identity) {
        if (!identity && companies.isEmpty()) {
            // This call does not go through submit, so busy stays false while the company list
            // loads.
            runCatching { api.companies() }.onSuccess { companies = it.companies }.onFailure { message = serverError(it, "Нет связи с CRM.") }
        }
    }
    // The form scrolls, so the fields stay reachable on a short screen or with the keyboard open.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("NaRa CRM", fontWeight = FontWeight.Bold, fontSize = 26.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per AppLanguage entry; the chip for the current language is shown selected.
            AppLanguage.entries.forEach { FilterChip(language == it, { onLanguage(it) }, { Text(it.nativeName) }) }
        }
        // choice is a delegated local var, which Kotlin cannot smart-cast, so it is copied into
        // pending before the null check.
        val pending = choice
        if (pending != null) {
            Heading("Выберите компанию")
            // Each button sends the identity token and that membership's organization id, and
            // shows the brand name when it is not blank, else the organization name.
            pending.memberships.forEach { membership ->
                OutlinedButton(
                    onClick = { submit { api.identitySelect(IdentitySelectRequest(pending.identityToken ?: "", membership.organization.id)) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text(membership.organization.brandName?.takeIf(String::isNotBlank) ?: membership.organization.name) }
            }
            // Only the choice is cleared; the identifier and password the user typed stay in
            // place.
            TextButton(onClick = { choice = null }) { Text("Назад") }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Switching mode clears the message but keeps both modes' fields, and the password
                // is shared between them.
                FilterChip(identity, { identity = true; message = "" }, { Text("NaRa ID") })
                FilterChip(!identity, { identity = false; message = "" }, { Text("Вход в компанию") })
            }
            if (identity) {
                Field("Телефон или e-mail", identifier) { identifier = it }
            } else {
                // Options map slug to name, and the chosen slug is looked up back in companies; if
                // two companies share a slug, the first is taken.
                Picker("Компания", organization?.name ?: "Выберите", companies.map { it.slug to it.name }) { slug ->
                    organization = companies.firstOrNull { it.slug == slug }
                }
                Field("Логин", login) { login = it }
            }
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            // Identifier and login are trimmed before sending, but the password is sent as typed;
            // only NaRa ID sends the current language code.
            Button(
                onClick = {
                    if (identity) submit { api.identityLogin(IdentityLoginRequest(identifier.trim(), password, language.code)) }
                    else submit { api.login(LoginRequest(organization?.slug.orEmpty(), login.trim(), password)) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && password.isNotEmpty() && (if (identity) identifier.isNotBlank() else organization != null && login.isNotBlank()),
            ) { Text("Войти") }
        }
        // The message shows below whichever form or choice list is on screen.
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        // Demo mode is offered under both forms and under the company choice alike.
        TextButton(onClick = onDemo, modifier = Modifier.fillMaxWidth()) { Text("Демо-режим без входа") }
    }
}

@Composable
internal fun FenixHeaderLogo(logoPath: String?) {
    // A fixed letter "N" in a dark colour, centred in a 36dp box.
    Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
        Text("N", fontWeight = FontWeight.Bold, color = Color(0xFF08111F))
    }
}

@Composable
internal fun notificationsIcon() = Icon(Icons.Default.Notifications, contentDescription = "Уведомления")

@Composable
internal fun profileIcon() = Icon(Icons.Default.AccountCircle, contentDescription = "Профиль")

@Composable
internal fun FenixTabContent(tab: FenixTab) {
    // The icon sits above a one-line label that ends with an ellipsis when the tab is narrow.
    Column(Modifier.padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(tab.icon, contentDescription = null, modifier = Modifier.size(22.dp))
        Text(tab.label, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Opens target and remembers the page it came from for the back button. */
internal fun nativeWorkspaceGo(page: MutableState<Page>, history: MutableState<List<Page>>, target: Page) {
    // Choosing the page already shown does nothing, so history never gains an entry that leads
    // back to the same page.
    if (page.value == target) return
    // history works as a stack that BackHandler pops: HOME, then BAYS, then FINANCE leaves history
    // [HOME, BAYS].
    history.value = history.value + page.value
    page.value = target
}

internal suspend fun loadNotices(api: MobileApi, bearer: String, branchId: MutableLongState, notices: MutableState<WashNotificationsResponse?>) {
    // Replaces the shown notices with what notificationsCall returns for the current branch id.
    notices.value = notificationsCall(api, bearer, branchId)
}

/** The bottom bar with the tabs this branch and the user's rights allow. */
@Composable
internal fun ApprovedNavigation(
    page: Page,
    workspace: BranchWorkspace,
    config: MobileConfigResponse?,
    modifier: Modifier,
    onSelect: (Page) -> Unit,
) {
    val keys = workspaceKeys(workspace, config)
    // Each key must be a Page name, because Page.valueOf throws for anything else. A key without a
    // fenixTabs entry gets a tab with the page title and the account icon.
    val tabs = keys.map { key -> fenixTabs.firstOrNull { it.key == key } ?: FenixTab(key, Page.valueOf(key).title, Icons.Default.AccountCircle) }
    // The bar marks the tab whose key equals page.name, and a tapped key is turned back into its
    // Page.
    FenixBottomBar(page.name, modifier, tabs) { onSelect(Page.valueOf(it)) }
}


/** The rights a demo workspace shows, since it has no config of its own. */
internal val demoConfig = MobileConfigResponse(true, capabilities = listOf("operations", "customers", "reports", "vehicles_manage", "service_regulations"))

/** The tab keys of a branch: its workspace's tabs that the config's rights, features and modules allow. */
internal fun workspaceKeys(workspace: BranchWorkspace, config: MobileConfigResponse?): List<String> = WorkspaceNavigation.keys(
    workspace,
    config?.capabilities.orEmpty().toSet(),
    config?.features.orEmpty(),
    config?.modules?.toSet(),
    config != null,
)

/**
 * HOME's menu: the branch's tab pages but HOME and MENU, then the pages of its workspace that open
 * from HOME, each behind the right its screen needs. A branch without its config yet gets none.
 */
internal fun homePages(workspace: BranchWorkspace, config: MobileConfigResponse?): List<Page> {
    val keys = workspaceKeys(workspace, config)
    if (config == null) return emptyList()
    val caps = config?.capabilities.orEmpty()
    // Each extra page is paired with the right it needs; null, as for TIRE_MORE, needs none.
    val more = when (workspace) {
        // On a car wash, BAYS, REQUEST and FINANCE need "operations"; the report pages need
        // "reports".
        BranchWorkspace.CAR_WASH -> listOf(Page.BAYS to "operations", Page.REQUEST to "operations", Page.FINANCE to "operations", Page.REPORT to "reports",
            Page.COMPLETED_WASHES to "reports", Page.PAYROLL to "reports", Page.AUDIT_LOG to "reports")
        // On a tire branch, TIRE_MONEY and TIRE_ACCRUALS need "reports", while TIRE_MORE is always
        // offered.
        BranchWorkspace.TIRES -> listOf(Page.TIRE_MONEY to "reports", Page.TIRE_ACCRUALS to "reports", Page.TIRE_MORE to null)
        // The ERP pages come in the order of the home slots saved in MENU (config's home_actions), else all of them.
        BranchWorkspace.PRODUCTION -> (config?.homeActions.orEmpty().mapNotNull { a -> Page.entries.find { it.name == a.action } }.takeIf { it.isNotEmpty() }
            ?: listOf(Page.ERP_ITEMS, Page.ERP_RECIPES, Page.ERP_PRODUCTION_REPORT, Page.ERP_SALES, Page.ERP_ACCOUNTS)).map { it to "erp_manage" }
        else -> emptyList()
    }
    // Tab pages come first in tab order, without HOME and MENU, followed by the extras whose right
    // is null or held. A car wash with only "operations" gets its tabs, then BAYS, REQUEST and
    // FINANCE.
    return keys.filter { it != "HOME" && it != "MENU" }.map(Page::valueOf) + more.filter { it.second == null || it.second in caps }.map { it.first }
}

/** The workspace saved on the phone by nativeWorkspaceReload, shown at startup before the server answers. */
internal fun savedSnapshot(cache: NativeCache) = WorkspaceCacheSnapshot(
    cache.get("catalog", RequestFormResponse::class.java),
    cache.get("admin-data", AdminDataResponse::class.java),
    cache.get("bays", WorkspaceResponse::class.java)?.items.orEmpty(),
    cache.get("requests", WorkspaceResponse::class.java)?.items.orEmpty(),
    cache.get("dashboard", DashboardStats::class.java),
    cache.get("config", MobileConfigResponse::class.java),
    cache.get("draft", NativeDraft::class.java) ?: NativeDraft(),
)

/**
 * Loads the branch's workspace (config, admin data, catalog, bays, requests, dashboard, notices) one
 * reload at a time and saves each part on the phone for the next start. A lost connection keeps what
 * is shown and marks the workspace offline. silent leaves the busy flag alone; propagateUnauthorized
 * passes a refused sign-in (401) on to the caller, other refusals keep the data shown.
 */
internal suspend fun nativeWorkspaceReload(
    reloadMutex: Mutex,
    demo: Boolean,
    activeBranch: ApiBranch?,
    isLoading: MutableState<Boolean>,
    api: MobileApi,
    bearerToken: String,
    activeBranchId: MutableLongState,
    mobileConfig: MutableState<MobileConfigResponse?>,
    branches: MutableState<List<ApiBranch>>,
    localCache: NativeCache,
    requestForm: MutableState<RequestFormResponse?>,
    adminData: MutableState<AdminDataResponse?>,
    bayItems: MutableState<List<WorkspaceItem>>,
    orderItems: MutableState<List<WorkspaceItem>>,
    dashboardStats: MutableState<DashboardStats?>,
    isOffline: MutableState<Boolean>,
    context: Context,
    notificationsState: MutableState<WashNotificationsResponse?>,
    silent: Boolean = false,
    propagateUnauthorized: Boolean = false,
) {
    // A demo has no server, and without a branch there is nothing to load.
    if (demo || activeBranch == null) return
    // withLock makes a second caller wait rather than skip, so two reloads never interleave their
    // writes to the same states.
    reloadMutex.withLock {
        // Only a non-silent reload drives the busy flag that the refresh button and loading UI
        // read.
        if (!silent) isLoading.value = true
        try {
            // Config goes first so the branch list is updated before the other parts. A null
            // config keeps the old one, and an empty branch list does not replace the known
            // branches.
            configCall(api, bearerToken, activeBranchId)?.let {
                mobileConfig.value = it
                if (it.branches.isNotEmpty()) branches.value = it.branches
                cacheConfig(localCache, it)
            }
            // Admin data and the dashboard keep their shown values when their calls return null;
            // catalog, bays and requests always replace them.
            adminCall(api, bearerToken, activeBranchId)?.let { adminData.value = it; cacheAdminData(localCache, it) }
            // The catalog is saved under "catalog", the same key savedSnapshot reads at the next
            // start.
            catalogCall(api, bearerToken, activeBranchId).let { requestForm.value = it; localCache.put("catalog", it) }
            baysCall(api, bearerToken, activeBranchId).let { bayItems.value = it.items; cacheBays(localCache, it) }
            requestsCall(api, bearerToken, activeBranchId).let { orderItems.value = it.items; cacheRequests(localCache, it) }
            dashboardCall(api, bearerToken, activeBranchId)?.let { dashboardStats.value = it.stats; cacheDashboard(localCache, it) }
            // Assigned without a null check, so whatever notificationsCall returns replaces the
            // shown notices.
            notificationsState.value = notificationsCall(api, bearerToken, activeBranchId)
            // Reached only after every call succeeded; if one fails midway, the parts loaded
            // before it stay updated and the later ones keep their old values.
            isOffline.value = false
        } catch (e: HttpException) {
            // When rethrown, withLock still releases the mutex and the finally block still clears
            // busy; refusals other than 401 are swallowed and the shown data stays.
            if (e.code() == 401 && propagateUnauthorized) throw e
            // The token refresh failed too: NativeWorkspace leaves for the sign-in screen.
            if (e.code() == 401) sessionRevoked.value = bearerToken
        } catch (_: IOException) {
            // A network error marks the workspace offline, while whatever was already updated
            // stays on screen.
            isOffline.value = true
        } finally {
            if (!silent) isLoading.value = false
        }
    }
}

/** The bearer of a reload that the server refused with 401 after the token refresh failed; its NativeWorkspace signs out. */
internal val sessionRevoked = kotlinx.coroutines.flow.MutableStateFlow("")

/** Sends what waits in the outbox; true when nothing is left waiting for this owner. */
internal suspend fun nativeWorkspaceOnlineSync(context: Context, owner: String): Boolean =
    !OutboxPendingCheck(context, owner)() || nativeWorkspaceOutboxFlush(context) is ListenableWorker.Result.Success

/** Runs the background sync (config, notifications, tire bookings) once now. */
internal fun nativeWorkspaceOnlineRefresh(context: Context) = SyncWorker.now(context)

/**
 * Maps a journal entry's state to its label; any other state shows "Статус неизвестен".
 */
private fun operationState(state: String) = when (state) {
    "pending" -> "Ожидает отправки"
    "accepted" -> "Принято CRM"
    "rejected" -> "Не принято CRM"
    "replaced" -> "Заменено новой операцией"
    else -> "Статус неизвестен"
}

@Composable
private fun PanelTitle(title: String, onClose: () -> Unit) {
    // The title takes the remaining width, so the ✕ button sits at the right edge and calls
    // onClose.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onClose) { Text("✕") }
    }
}

@Composable
fun NativeWorkspace(
    api: MobileApi,
    session: LoginResponse?,
    demo: Boolean,
    language: AppLanguage,
    onLanguage: (AppLanguage) -> Unit,
    onSessionChange: (LoginResponse) -> Unit,
    onSignOut: () -> Unit,
) {
    // Built from the organization and user ids, so org 5 and user 12 give "5:12"; a null session
    // gives "null:null". It names the workspace's cache, outbox and journal owner.
    val owner = "${session?.organization?.id}:${session?.user?.id}"
    // Another organization or user starts over with its own branch, pages and saved data.
    key(owner) {
        // Everything remembered inside key(owner) is dropped and created again when owner changes.
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        val scope = rememberCoroutineScope()
        // Rebuilt on each composition from the current token; in demo it is "Bearer " followed by
        // nothing.
        val bearer = "Bearer ${session?.tokens?.accessToken.orEmpty()}"
        // Seeded from the session only on first composition; later reloads replace it with the
        // config's branches.
        val branches = remember { mutableStateOf(session?.branches.orEmpty()) }
        // The branch chosen last time (NativeWorkspaceStartup saves it, SyncWorker reads it), else the first.
        val branchId = remember {
            // The branch is read from the "fenix_active_branch" preferences under
            // "branch_<org>_<user>", with 0 when none is saved.
            val saved = context.getSharedPreferences("fenix_active_branch", Context.MODE_PRIVATE)
                .getLong("branch_${session?.organization?.id}_${session?.user?.id}", 0L)
            // The saved id is used only if it is still among the branches, else the first branch,
            // else 0; saved 7 with branches [3, 9] gives 3.
            mutableLongStateOf((branches.value.firstOrNull { it.id == saved } ?: branches.value.firstOrNull())?.id ?: 0L)
        }
        // Looked up again on every composition; it is null while the id is 0 or not in the list.
        val branch = branches.value.firstOrNull { it.id == branchId.longValue }
        val config = remember { mutableStateOf<MobileConfigResponse?>(null) }
        // Demo menus use demoConfig, while config itself stays as the server sent it, which is
        // null in demo.
        val shownConfig = if (demo) demoConfig else config.value
        // The workspace type comes from the branch's unit code and the config's modules, so it can
        // change once the config arrives.
        val branchWorkspace = WorkspaceNavigation.workspace(branch?.unitCode, config.value?.modules?.toSet())
        // Created again whenever the branch changes. The name is owner and branch id, such as
        // "5:12:3", so each branch keeps its own saved data.
        val cache = remember(branchId.longValue) { NativeCache(context, "$owner:${branchId.longValue}") }
        val page = remember { mutableStateOf(Page.HOME) }
        val history = remember { mutableStateOf(emptyList<Page>()) }
        // A single callback built on page and history, handed to child screens that open other
        // pages.
        val go = remember { NativeWorkspacePageCallback(page, history) }
        // Starts as CHECKING until ConnectionStatusWatcher reports; the previous status is kept
        // for nativeWorkspaceOnlineReload.
        val connectionStatus = remember { mutableStateOf(ConnectionStatus.CHECKING) }
        val previousConnectionStatus = remember { mutableStateOf<ConnectionStatus?>(null) }
        val branchOpen = remember { mutableStateOf(false) }
        val profileOpen = remember { mutableStateOf(false) }
        val tireOnline = remember { mutableStateOf(false) }
        val noticesOpen = remember { mutableStateOf(false) }
        val notices = remember { mutableStateOf<WashNotificationsResponse?>(null) }
        // The point id the tire home sets before opening the planner; NativeTirePlanner receives
        // it.
        val tirePlannerFilter = remember { mutableLongStateOf(0L) }
        val tireSettingsOpen = remember { mutableStateOf(false) }
        val tireSettingsSection = remember { mutableStateOf("") }
        // Blank means today, because the planner call below falls back to LocalDate.now().
        val tirePlannerDate = remember { mutableStateOf("") }
        // The queue entry Page.FINANCE opens: set by the wash floor and analytics, 0 for the branch's payment rules.
        val financeQueue = remember { mutableLongStateOf(0L) }
        // Set by the planner's work-order callback; NativeTires receives it and sets it back to 0
        // through its callback.
        val tireAppointment = remember { mutableLongStateOf(0L) }
        // Set by the tire home's "Принять на хранение": the storage page opens on its intake form.
        val tireIntake = remember { mutableStateOf(false) }
        // Set by non-silent reloads; it disables the refresh button on HOME.
        val busy = remember { mutableStateOf(false) }
        // Set by reloads on a network failure; HOME then notes that saved data is shown.
        val offline = remember { mutableStateOf(false) }
        val catalog = remember { mutableStateOf<RequestFormResponse?>(null) }
        val admin = remember { mutableStateOf<AdminDataResponse?>(null) }
        val bays = remember { mutableStateOf(emptyList<WorkspaceItem>()) }
        val orders = remember { mutableStateOf(emptyList<WorkspaceItem>()) }
        val dashboard = remember { mutableStateOf<DashboardStats?>(null) }
        // The request form's draft, passed to the startup loader and to NativeRequest.
        val requestDraft = remember { mutableStateOf(NativeDraft()) }
        // One mutex for startup, the online reload, the manual reload and the sync page's reload,
        // so none of them overlap.
        val reloadMutex = remember { Mutex() }
        // Bumped after an outbox flush; it is one key of the effect that rebuilds journalSnapshot.
        val journalTick = remember { mutableIntStateOf(0) }
        val journalSnapshot = remember { mutableStateOf(NativeJournalSnapshot.EMPTY) }
        val message = remember { mutableStateOf("") }
        val logoutConfirm = remember { mutableStateOf(false) }
        // True while the sync page's send runs; it disables the send button and changes its label.
        val sending = remember { mutableStateOf(false) }
        val companyBusy = remember { mutableStateOf(false) }
        val companyMessage = remember { mutableStateOf("") }
        // A tire booking notification can ask to open online bookings; TireNotificationCheck
        // reacts to this value.
        val openTireOnline = TireBookingNotifications.openOnline.collectAsState()
        val pushStatus by CrmPush.status.collectAsState()

        // Keyed on demo, so the watcher lives as long as this workspace stays in composition.
        LaunchedEffect(demo) { ConnectionStatusWatcher(demo, context, lifecycleOwner, connectionStatus)() }
        // Runs on first composition and again on every branch switch, loading saved data first and
        // then the server's.
        LaunchedEffect(branchId.longValue) {
            try {
                NativeWorkspaceStartup(
                    demo, context, session, branchId, cache, catalog, admin, bays, orders, dashboard, config, requestDraft,
                    reloadMutex, branch, busy, api, bearer, branches, offline, notices,
                )()
            } catch (_: HttpException) {
                // Only a refused sign-in gets here: the saved session no longer works, so back to sign-in.
                onSignOut()
            }
        }
        // sessionRevoked is shared by the whole app, so only a revocation carrying this
        // workspace's own bearer signs it out.
        val revoked by sessionRevoked.collectAsState()
        LaunchedEffect(revoked) { if (revoked == bearer) onSignOut() }
        // Runs on each connection status change; without a branch it returns at once.
        LaunchedEffect(connectionStatus.value) {
            nativeWorkspaceOnlineReload(
                demo, connectionStatus, previousConnectionStatus, context, owner, journalTick, reloadMutex, branch ?: return@LaunchedEffect,
                busy, api, bearer, branchId, config, branches, cache, catalog, admin, bays, orders, dashboard, offline, notices,
            )
        }
        // The snapshot is rebuilt after a flush, on a branch or page change, and when the logout
        // dialog opens, so its pending list is current.
        LaunchedEffect(journalTick.intValue, branchId.longValue, page.value, logoutConfirm.value) {
            refreshJournalSnapshot(demo, cache, owner, branchId, journalSnapshot)
        }
        // Rechecked when the notification request or the branch's workspace type changes.
        LaunchedEffect(openTireOnline.value, branchWorkspace) {
            TireNotificationCheck(openTireOnline, branchWorkspace, owner, tireOnline, tirePlannerFilter, page, history, message)
        }
        // Recomputed on the IO dispatcher whenever the snapshot changes, and "" until the first
        // result; use closes the WebOutbox afterwards.
        val outboxStatus by produceState("", journalSnapshot.value) {
            value = withContext(Dispatchers.IO) { WebOutbox(context).use { it.status(owner, branchId.longValue) } }
        }
        // Enabled only while history is non-empty, so with no history the system back takes its
        // default action; otherwise it reopens the last page and drops it.
        BackHandler(history.value.isNotEmpty()) {
            page.value = history.value.last()
            history.value = history.value.dropLast(1)
        }
        // The previous page, or HOME when there is none.
        val backOrHome = {
            page.value = history.value.lastOrNull() ?: Page.HOME
            history.value = history.value.dropLast(1)
        }
        // Launched in this composable's scope, so leaving composition cancels it; without a branch
        // it returns before reloading.
        val reload = {
            scope.launch {
                NativeWorkspaceReload(
                    context, journalTick, reloadMutex, demo, branch ?: return@launch, busy, api, bearer, branchId, config, branches,
                    cache, catalog, admin, bays, orders, dashboard, offline, notices,
                ).run()
            }
        }
        // The header and the bottom bar get the same state holders as the page list below them.
        Scaffold(
            topBar = {
                NativeWorkspaceHeaderContent(
                    session, branch, branchWorkspace, tirePlannerFilter, page, demo, scope, api, bearer, branchId,
                    config, connectionStatus, branchOpen, profileOpen, tireOnline, history, noticesOpen, notices,
                )
            },
            bottomBar = {
                NativeWorkspaceNavigationContent(
                    branchWorkspace, demo, tirePlannerFilter, session, branchId, page, config,
                    tireSettingsOpen, tireSettingsSection, tireOnline, tirePlannerDate, history,
                )
            },
        ) { padding ->
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Picking a branch resets the page to HOME and clears history; the new branch id
                // restarts the startup effect and gives a new cache.
                if (branchOpen.value) item {
                    Panel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Выберите точку", fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                            BranchCloseButton(branchOpen)
                        }
                        // With no branches the panel says so, and no buttons are drawn.
                        if (branches.value.isEmpty()) Note("Нет доступных точек.")
                        branches.value.forEach { option ->
                            OutlinedButton(
                                onClick = {
                                    branchId.longValue = option.id
                                    branchOpen.value = false
                                    page.value = Page.HOME
                                    history.value = emptyList()
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Column(Modifier.fillMaxWidth()) {
                                    // The current branch's name is shown in bold.
                                    Text(option.name, fontWeight = if (option.id == branchId.longValue) FontWeight.Bold else null)
                                    // The address line is drawn only when the address is present
                                    // and not blank.
                                    option.address?.takeIf(String::isNotBlank)?.let { Text(it, fontSize = 12.sp) }
                                }
                            }
                        }
                    }
                }
                if (profileOpen.value) item {
                    Panel {
                        // With no session, the title reads "Демо-режим".
                        PanelTitle(session?.user?.name ?: "Демо-режим") { profileOpen.value = false }
                        // The config's role label is preferred over the session's raw role;
                        // missing parts are dropped and the rest joined with " · ".
                        Note(listOfNotNull(config.value?.user?.roleLabel ?: session?.user?.role, session?.organization?.name).joinToString(" · "))
                        // A company switch is offered only with more than one membership.
                        if ((session?.memberships?.size ?: 0) > 1) {
                            Text("Сменить компанию", fontWeight = FontWeight.Bold)
                            NativeWorkspaceColumn(session, api, scope, companyBusy, companyMessage, profileOpen, onSessionChange)
                        }
                        // Errors from a company switch show here, under the list.
                        if (companyMessage.value.isNotBlank()) Text(companyMessage.value, color = MaterialTheme.colorScheme.error)
                        OutlinedButton(onClick = { logoutConfirm.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }
                    }
                }
                if (noticesOpen.value) item {
                    Panel {
                        PanelTitle("Уведомления") { noticesOpen.value = false }
                        // A missing response counts as no notices.
                        val items = notices.value?.items.orEmpty()
                        if (items.isEmpty()) Note("Новых уведомлений нет.")
                        items.forEach {
                            Text(it.title, fontWeight = FontWeight.Bold)
                            Note(it.message)
                        }
                    }
                }
                // Any message from a screen is shown above the current page.
                if (message.value.isNotBlank()) item { NoticeItem(message) }
                // A performer's HOME starts with their own jobs and earnings.
                if (page.value == Page.HOME && EmployeeWorkspaceRoute.isPerformer(session?.user?.role)) item { EmployeeWorkspace(reloadMutex, api, bearer, branchId, cache, message) }
                // Each page adds its own items below the panels above.
                when (page.value) {
                    Page.HOME -> {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Without a branch, the heading falls back to the workspace type's
                            // label.
                            Heading(branch?.name ?: branchWorkspace.headerLabel)
                            if (offline.value) Note("Нет связи с CRM. Показаны данные, сохранённые на телефоне.")
                            // The three counters are shown only on a car wash, and only once the
                            // dashboard has loaded.
                            dashboard.value?.takeIf { branchWorkspace == BranchWorkspace.CAR_WASH }?.let { stats ->
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Metric("В боксах", stats.inBays.toString(), Modifier.weight(1f))
                                    Metric("Ожидают", stats.waiting.toString(), Modifier.weight(1f))
                                    Metric("Готово сегодня", stats.readyToday.toString(), Modifier.weight(1f))
                                }
                            }
                            // Wash requests saved on the phone and not yet taken by the CRM.
                            journalSnapshot.value.entries
                                .filter { it.fields["action"] == "add_queue" && (it.state == "pending" || it.state == "rejected") }
                                .forEach { Panel { DraftContent(NativeRules.restore(it.journal.form), it.state, page, history) } }
                            // shownConfig is used so a demo gets its menu; a real branch gets none
                            // until its config arrives.
                            homePages(branchWorkspace, shownConfig).forEach {
                                MenuButton(it.title, "") {
                                    // The navigation helper receives every tire state, so it can
                                    // set filters before opening a page.
                                    nativeWorkspaceNavigate(it, tirePlannerFilter, session, branchId, page, tireSettingsOpen, tireSettingsSection, tireOnline, tirePlannerDate, history)
                                }
                            }
                            // No refresh in demo; the button stays disabled while a reload runs.
                            if (!demo) OutlinedButton(
                                onClick = { reload() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy.value,
                                content = { NativeWorkspaceRefreshButton(busy)(this) },
                            )
                        }
                    }
                    // A tire branch's HOME ends with its overview (NativeTireHomePage in NativeTireRoutes.kt).
                    if (branchWorkspace == BranchWorkspace.TIRES && !demo) item {
                        // Nested scrolling screens cannot be given unbounded height inside a
                        // LazyColumn, so fillParentMaxHeight gives this one the list's own height.
                        Box(Modifier.fillParentMaxHeight()) {
                            NativeTireHomePage(api, bearer, branch, owner, session?.user?.role.orEmpty(), shownConfig, go, tirePlannerFilter, tirePlannerDate, tireOnline)
                        }
                    }
                    // Then its storage, posts and today's payments (NativeTireHome in NativeTireStorage.kt).
                    if (branchWorkspace == BranchWorkspace.TIRES && !demo) item {
                        Box(Modifier.fillParentMaxHeight()) {
                            // The callbacks open jobs, storage, storage with its intake form, the
                            // planner for a chosen point (resetting its date and online flag) and
                            // accruals.
                            NativeTireHome(
                                api, bearer, branch, owner, session?.organization?.brandName.orEmpty(), { go(Page.TIRES) }, { go(Page.TIRE_STORAGE) },
                                { tireIntake.value = true; go(Page.TIRE_STORAGE) },
                                { point -> tirePlannerFilter.longValue = point; tirePlannerDate.value = ""; tireOnline.value = false; go(Page.TIRE_PLANNER) },
                            ) { go(Page.TIRE_ACCRUALS) }
                        }
                    }
                    }
                    // A settings section open from MENU (or from NativeTireMore's settings(section)) stands in for the list.
                    Page.MENU -> if (tireSettingsSection.value == "bays") item {
                        // Back clears the section, which brings the plain menu back.
                        Box(Modifier.fillParentMaxHeight()) { NativeBaySettings(api, bearer, branchId.longValue) { tireSettingsSection.value = "" } }
                    } else if (tireSettingsSection.value == "companies") item {
                        Box(Modifier.fillParentMaxHeight()) {
                            // Choosing a company stores "company:<id>" as the section, which opens
                            // that company's account.
                            NativeCompanySettings(api, bearer, branchId.longValue, { tireSettingsSection.value = "" }) { tireSettingsSection.value = "company:$it" }
                        }
                    } else if (tireSettingsSection.value.startsWith("company:")) item {
                        // A company's account opened from the company settings; back returns to them.
                        Box(Modifier.fillParentMaxHeight()) {
                            // removePrefix leaves the company id; back sets the section to
                            // "companies" again.
                            NativeFinancialReports(api, bearer, branchId.longValue, true, tireSettingsSection.value.removePrefix("company:")) { tireSettingsSection.value = "companies" }
                        }
                    } else if (tireSettingsSection.value == "owner-points") item {
                        Box(Modifier.fillParentMaxHeight()) { NativeOwnerPoints(api, bearer, branchId.longValue) { tireSettingsSection.value = "" } }
                    } else if (tireSettingsSection.value in setOf("payments", "staff")) item {
                        Box(Modifier.fillParentMaxHeight()) {
                            // Payments and staff share NativeSettings, which gets the section and
                            // a title chosen by it.
                            NativeSettings(
                                api, bearer, branchId.longValue, { tireSettingsSection.value = "" }, onSignOut, onSignOut,
                                tireSettingsSection.value, {}, if (tireSettingsSection.value == "staff") "Сотрудники" else "Методы оплаты",
                            )
                        }
                    } else if (tireSettingsSection.value in settingsSections) item {
                        Box(Modifier.fillParentMaxHeight()) {
                            val section = tireSettingsSection.value
                            // getValue cannot fail here, because the branch is entered only when
                            // the section is a key of settingsSections.
                            NativeSettings(api, bearer, branchId.longValue, { tireSettingsSection.value = "" }, onSignOut, onSignOut, section, {}, settingsSections.getValue(section))
                        }
                    } else item {
                        // With no section open, MENU shows the language chips, theme, settings,
                        // sync, push status, updates and sign-out.
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Heading(Page.MENU.title)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                AppLanguage.entries.forEach { FilterChip(language == it, { onLanguage(it) }, { Text(it.nativeName) }) }
                            }
                            ThemeSelector()
                            // The settings sections need the right their screens save with.
                            if (!demo && shownConfig?.capabilities.orEmpty().any { it == "services_manage" || it == "site_settings" }) {
                                // Each button opens its settings section through
                                // tireSettingsSection.
                                MenuButton("Боксы и посты", "Временное отключение боксов") { tireSettingsSection.value = "bays" }
                                MenuButton("Методы оплаты", "Способы оплаты заказов") { tireSettingsSection.value = "payments" }
                                MenuButton("Сотрудники", "Должности, смены, доступ в кабинет") { tireSettingsSection.value = "staff" }
                                MenuButton("Компании", "Компании-клиенты, договоры и их счета") { tireSettingsSection.value = "companies" }
                            }
                            // Builds its entries from the config's rights and reports the chosen
                            // section.
                            if (!demo) NativeSettingsMenu(shownConfig?.capabilities.orEmpty().toSet()) { tireSettingsSection.value = it }
                            // The sync entry's subtitle is the outbox status computed above.
                            MenuButton(Page.SYNC.title, outboxStatus) { go(Page.SYNC) }
                            // Shows CrmPush's current status text, collected as state above.
                            Note(pushStatus)
                            AppUpdateCheckButton()
                            OutlinedButton(onClick = { logoutConfirm.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }
                        }
                    }
                    Page.SYNC -> item {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Heading(Page.SYNC.title)
                            Note(outboxStatus)
                            // Disabled in demo and while a send is running.
                            Button(
                                onClick = {
                                    sending.value = true
                                    scope.launch {
                                        try {
                                            // The flush runs on IO and its result is not checked
                                            // here; the tick is bumped afterwards so the journal
                                            // is reread.
                                            withContext(Dispatchers.IO) { nativeWorkspaceOutboxFlush(context) }
                                            journalTick.intValue++
                                            branch?.let {
                                                // After the flush the workspace is reloaded, if a
                                                // branch is known, through the shared mutex.
                                                NativeWorkspaceReloadAction(
                                                    reloadMutex, demo, it, busy, api, bearer, branchId, config, branches, cache,
                                                    catalog, admin, bays, orders, dashboard, offline, context, notices,
                                                )(scope)
                                            }
                                        } finally {
                                            // Cleared whether the flush and reload succeeded,
                                            // failed or were cancelled.
                                            sending.value = false
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !sending.value && !demo,
                            ) { Text(if (sending.value) "Отправляем…" else "Отправить сейчас") }
                            // With no entries, only this note is shown under the button.
                            if (journalSnapshot.value.entries.isEmpty()) Note("На телефоне нет сохранённых операций.")
                            // Entries are listed in the reverse of the snapshot's order.
                            journalSnapshot.value.entries.asReversed().forEach { entry ->
                                Panel {
                                    Text(entry.journal.label, fontWeight = FontWeight.Bold)
                                    Note(operationState(entry.state))
                                    // An error is shown only for a rejected entry that has one
                                    // recorded under its journal id.
                                    journalSnapshot.value.errors[entry.journal.id]?.takeIf { entry.state == "rejected" }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                                }
                            }
                        }
                    }
                    // The analytics and report screens scroll by themselves, so they get the page's height.
                    Page.ANALYTICS -> item {
                        // Opening a queue entry's payment sets financeQueue before FINANCE opens.
                        Box(Modifier.fillParentMaxHeight()) { NativeAnalytics(api, bearer, branchId.longValue, cache, { financeQueue.longValue = it; go(Page.FINANCE) }, { go(Page.BAYS) }) }
                    }
                    Page.REPORT -> item {
                        Box(Modifier.fillParentMaxHeight()) { NativeDayReport(api, bearer, branchId.longValue, cache) }
                    }
                    Page.TIRE_ACCRUALS -> item {
                        Box(Modifier.fillParentMaxHeight()) {
                            // The screen's back goes to the previous page, or HOME without one.
                            NativeTireAccruals(api, bearer, branchId.longValue, backOrHome)
                        }
                    }
                    Page.TARIFFS -> item {
                        Box(Modifier.fillParentMaxHeight()) {
                            NativeTireTariffs(api, bearer, branchId.longValue, backOrHome)
                        }
                    }
                    Page.TIRE_MORE -> item {
                        Box(Modifier.fillParentMaxHeight()) {
                            // NativeTireMore opens pages by key, or a settings section through the
                            // handler below.
                            NativeTireMore(
                                shownConfig?.capabilities.orEmpty().toSet(),
                                { key -> go(Page.valueOf(key)) },
                                { section ->
                                    tireSettingsSection.value = section
                                    tireSettingsOpen.value = true
                                    // The points' schedules are edited on the planner ("График работы всех точек").
                                    if (section == "schedules") tireOnline.value = false
                                    // Tariffs open TARIFFS, schedules open the planner, and every
                                    // other section opens MENU, which shows it.
                                    go(if (section == "tariffs") Page.TARIFFS else if (section == "schedules") Page.TIRE_PLANNER else Page.MENU)
                                },
                            )
                        }
                    }
                    Page.DETAILING -> item {
                        NativeDetailing(api, bearer, branchId.longValue) {
                            // Back reopens the previous page only when history holds one.
                            history.value.lastOrNull()?.let { page.value = it; history.value = history.value.dropLast(1) }
                        }
                    }
                    // The catalog screens scroll by themselves, so they get the page's height.
                    Page.VEHICLES -> item {
                        // The vehicle catalog gets the demo flag and the loaded catalog as well as
                        // the cache.
                        Box(Modifier.fillParentMaxHeight()) { NativeVehicleCatalog(api, bearer, branchId.longValue, cache, demo, catalog.value) }
                    }
                    Page.CLIENTS -> item {
                        Box(Modifier.fillParentMaxHeight()) { NativeClients(api, bearer, branchId.longValue, owner, cache) }
                    }
                    Page.REGULATIONS -> item {
                        Box(Modifier.fillParentMaxHeight()) { NativeRegulations(api, bearer, branchId.longValue, cache, demo, catalog.value) }
                    }
                    Page.BAYS -> item {
                        NativeWashBays(
                            scope, api, bearer, owner, demo, branch, branchId, cache, config, branches, catalog, admin, bays, orders, dashboard, notices,
                            busy, offline, journalSnapshot, journalTick, reloadMutex, message, page, history, financeQueue,
                        )
                    }
                    Page.REQUEST -> item {
                        NativeRequest(
                            scope, api, bearer, owner, demo, branch, branchId, cache, catalog, requestDraft, bays, orders, offline, journalSnapshot,
                            journalTick, reloadMutex, message, page, history,
                        )
                    }
                    Page.TIRE_MONEY -> item {
                        Box(Modifier.fillParentMaxHeight()) { NativeFinancialReports(api, bearer, branchId.longValue, false, onBack = backOrHome) }
                    }
                    Page.TIRES -> item {
                        // The appointment id chosen in the planner opens on the jobs page, and the
                        // callback sets it back to 0.
                        Box(Modifier.fillParentMaxHeight()) { NativeTires(api, bearer, branchId.longValue, owner, tireAppointment.longValue) { tireAppointment.longValue = 0L } }
                    }
                    Page.TIRE_STORAGE -> item {
                        // The intake flag is cleared by the storage screen's callback once the
                        // form has opened.
                        Box(Modifier.fillParentMaxHeight()) { NativeTireStorage(api, bearer, branchId.longValue, owner, backOrHome, tireIntake.value) { tireIntake.value = false } }
                    }
                    // A booking's work order opens the jobs page on that booking.
                    Page.TIRE_PLANNER -> item {
                        Box(Modifier.fillParentMaxHeight()) {
                            // A blank date becomes today's ISO date, such as "2024-05-01".
                            NativeTirePlanner(
                                api, bearer, branchId.longValue, owner, { _, id -> tireAppointment.longValue = id; go(Page.TIRES) }, backOrHome,
                                tirePlannerFilter.longValue, tirePlannerDate.value.ifBlank { java.time.LocalDate.now().toString() }, tireOnline.value,
                            )
                        }
                    }
                    // The ERP pages are sections of one screen; its overview metrics open the section they count.
                    Page.ERP_ITEMS, Page.ERP_RECIPES, Page.ERP_PRODUCTION, Page.ERP_STOCK, Page.ERP_SALES, Page.ERP_ACCOUNTS, Page.ERP_FINANCE -> item {
                        Box(Modifier.fillParentMaxHeight()) {
                            // The page name minus "ERP_" must be an ErpSection name, so ERP_ITEMS
                            // gives ITEMS; a section picked inside maps back to "ERP_" plus its
                            // name.
                            NativeErp(api, bearer, branchId.longValue, cache, ErpSection.valueOf(page.value.name.removePrefix("ERP_")), page.value.title) { go(Page.valueOf("ERP_${it.name}")) }
                        }
                    }
                    Page.ERP_PRODUCTION_REPORT -> item {
                        // The production statistics screen reads the branch itself and gets the
                        // page's height.
                        Box(Modifier.fillParentMaxHeight()) { NativeProductionStatistics(api, bearer, branchId.longValue) }
                    }
                    Page.FINANCE -> item {
                        // financeQueue is 0 for the branch's payment rules; both callbacks go back
                        // or to HOME.
                        Box(Modifier.fillParentMaxHeight()) { NativeFinance(api, bearer, branchId.longValue, financeQueue.longValue, backOrHome, backOrHome) }
                    }
                    Page.COMPLETED_WASHES -> item {
                        Box(Modifier.fillParentMaxHeight()) { NativeCompletedWashes(api, bearer, branchId.longValue, backOrHome) }
                    }
                    Page.PAYROLL -> item {
                        Box(Modifier.fillParentMaxHeight()) { NativePayroll(api, bearer, branchId.longValue, backOrHome) }
                    }
                    Page.AUDIT_LOG -> item {
                        Box(Modifier.fillParentMaxHeight()) { NativeAuditLog(api, bearer, branchId.longValue, backOrHome) }
                    }
                    // The other pages' screens come with later versions of this build.
                    else -> item {
                        // Any page without its own screen shows only its title and this note.
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Heading(page.value.title)
                            Note("Этот раздел недоступен в этой сборке приложения.")
                        }
                    }
                }
            }
        }
        if (logoutConfirm.value) {
            // The text lists the journals of entries still pending, so signing out shows what has
            // not been sent.
            AlertDialog(
                onDismissRequest = { logoutConfirm.value = false },
                // The pieces are composable classes, called directly: as function values they have no invoke to run.
                confirmButton = { LogoutButton(onSignOut)() },
                dismissButton = { LogoutCancelButton(logoutConfirm)() },
                title = { Text("Выйти из аккаунта?") },
                text = { LogoutPendingText(journalSnapshot.value.entries.filter { it.state == "pending" }.map { it.journal })() },
            )
        }
    }
}

/*
 * Shows the tire-service tariffs of one branch and lets the user edit an existing tariff or create
 * a new one. loadTariffs fills the shared data state when the branch changes and again after each
 * successful save, and both the service list and the editor read from it. selected switches
 * between the two views, with null meaning the list. When the response carries non-empty
 * price_metadata, prices are shown per wheel: stored prices are divided by 4 on load and
 * multiplied by 4 on save. Otherwise they are shown and sent unchanged as per-set prices.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeTireRules
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.math.BigDecimal

@Composable
fun NativeTireTariffs(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) {
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val selected = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Null unless price_metadata is an object with at least one entry, so an empty object behaves
    // like its absence and keeps per-set pricing.
    val priceMetadata = data.value?.get("price_metadata")?.takeIf { it.isJsonObject && it.asJsonObject.size() > 0 }?.asJsonObject
    val scope = rememberCoroutineScope()
    // saves in flight, keyed by service id
    val pending = remember { mutableMapOf<String, Map<String, String>>() }
    // Reruns whenever branch changes. A failed load keeps the previous data and shows the
    // connection message, while cancellation is rethrown so that leaving the screen stops the
    // request.
    LaunchedEffect(branch) { busy.value=true; try { loadTariffs(api, bearer, branch, data) } catch (e: CancellationException) { throw e } catch (_: Exception) { message.value="Для загрузки тарифов нужна связь." } finally { busy.value=false } }
    // Back first closes the editor and leaves the screen only when the list is showing; the text
    // button below does the same.
    BackHandler { if (selected.value != null) selected.value = null else onBack() }
    // The scroll state is keyed by the selection, so switching between list and editor starts
    // again at the top.
    Column(Modifier.fillMaxSize().verticalScroll(remember(selected.value) { ScrollState(0) }).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TextButton(onClick = { if (selected.value != null) selected.value = null else onBack() }) { Text("← Назад") }
        Heading("Тарифы · Шиномонтаж")
        val current = data.value
        val branchName = current?.getAsJsonObject("branch")?.text("name")
        Note("Цены текущей точки: ${branchName.orEmpty()}" + if (priceMetadata != null) ". Цена за одно колесо. Процент задаётся на услугу." else ". Цена за комплект из 4 колёс.")
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.value.isNotBlank()) Note(message.value)
        if (selected.value == null) {
            // Opens the editor with an empty object, whose blank id marks it as new, and clears
            // any old message.
            Button(onClick = { selected.value = JsonObject(); message.value = "" }, enabled = data.value != null && !busy.value) { Text("Новый тариф") }
            data.value?.rows("services")?.forEach { service ->
                MenuButton(service.text("name"), if (service.text("is_active") == "1") "${service.text("estimated_minutes")} мин · исполнителю ${service.text("performer_percent").ifBlank{"40"}}%" else "Скрыта") {
                    selected.value = service; message.value = ""
                }
            }
        }
        // Everything below renders only while a tariff is selected, so list and editor never show
        // together.
        val tariff = selected.value ?: return@Column
        val tariffMeta = priceMetadata?.get(tariff.text("id"))?.takeIf { it.isJsonObject }?.asJsonObject
        // A tariff counts as new only in per-wheel mode; a blank id without price metadata is
        // edited like an existing tariff over R12 to R24.
        val isNew = priceMetadata != null && tariff.text("id").isBlank()
        // These states are keyed by the tariff object, so picking another tariff, or a reload that
        // replaces the objects, resets the form to its stored values.
        val group = remember(tariff) { mutableStateOf("passenger") }
        val kind = remember(tariff) { mutableStateOf("custom") }
        val from = remember(tariff) { mutableIntStateOf(13) }
        val to = remember(tariff) { mutableIntStateOf(22) }
        val initialPricesAll = remember(tariff) { mutableStateOf(true) }
        // Only this range of rims is displayed, but fields always holds R12 to R24 and every one
        // of them is sent on save.
        val range = if (isNew) from.intValue..to.intValue else if (tariffMeta != null) tariffMeta.text("rim_from").toInt()..tariffMeta.text("rim_to").toInt() else 12..24
        val name = remember(tariff) { mutableStateOf(tariff.text("name")) }
        val minutes = remember(tariff) { mutableStateOf(tariff.text("estimated_minutes").ifBlank { "30" }) }
        val percent = remember(tariff) { mutableStateOf(tariff.text("performer_percent").ifBlank { "40" }) }
        // Anything other than "0", blank included, starts as active, so new tariffs default to
        // shown.
        val active = remember(tariff) { mutableStateOf(tariff.text("is_active") != "0") }
        val fields = remember(tariff) {
            mutableStateMapOf<Int, String>().apply {
                val stored = data.value?.getAsJsonObject("prices")?.get(tariff.text("id"))?.takeIf { it.isJsonObject }?.asJsonObject
                // In per-wheel mode a stored set price of 10000 becomes 2500 and 10002 becomes
                // 2500.5. A missing or blank price becomes 0, and an unparsable one falls back to
                // "0".
                for (x in 12..24) put(x, runCatching {
                    BigDecimal((stored?.text(x.toString()) ?: "").ifBlank { "0" })
                        .divide(if (priceMetadata != null) BigDecimal(4) else BigDecimal.ONE).stripTrailingZeros().toPlainString()
                }.getOrDefault("0"))
            }
        }
        if (isNew) {
            Picker("Категория", NativeTireRules.groups.first { it.first == group.value }.second, NativeTireRules.groups) { value ->
                group.value = value
                // Choosing a category resets the rim range: commercial gives 12 to 24, suv and
                // crossover give 15 to 23, anything else gives 13 to 22.
                from.intValue = if (value == "commercial") 12 else if (value in setOf("suv","crossover")) 15 else 13
                to.intValue = if (value == "commercial") 24 else if (value in setOf("suv","crossover")) 23 else 22
            }
            Picker("Тип", if (kind.value == "custom") "Самостоятельная услуга" else "Доплата к основной услуге", listOf("custom" to "Самостоятельная услуга", "extra" to "Доплата к основной услуге")) { kind.value = it }
            Picker("Диаметр от", "R${from.intValue}", (12..24).map { it.toString() to "R$it" }) { from.intValue = it.toInt() }
            Picker("Диаметр до", "R${to.intValue}", (12..24).map { it.toString() to "R$it" }) { to.intValue = it.toInt() }
            SettingsCheck("Начальные цены для всех точек", initialPricesAll.value) { initialPricesAll.value = it }
            Note("Затем цены каждой точки можно изменить отдельно. Цена указана за одно колесо.")
        }
        Field("Работа", name.value) { name.value = it }
        Field("Минуты", minutes.value) { minutes.value = it.filter { c -> c.isDigit() } }
        Field("Начисление исполнителю, %", percent.value) { percent.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } }
        Note("Начисление рассчитывается отдельно по этой услуге. Начисление получает сотрудник, назначенный на эту услугу.")
        // Input goes into fields unfiltered and is checked only by the Save button's enabled
        // condition, which requires every value to parse as a non-negative number.
        for (x in range) Field("R$x, ₸", fields[x].orEmpty()) { fields[x] = it }
        SettingsCheck("Показывать в заявке", active.value) { active.value = it }
        Button(onClick = {
            val params = buildMap {
                put("action", "save")
                put("id", tariff.text("id").ifBlank { "0" })
                put("tariff_branch_id", branch.toString())
                put("name", name.value)
                put("estimated_minutes", minutes.value)
                put("performer_percent", percent.value.replace(',', '.'))
                // A hidden tariff leaves is_active out instead of sending 0.
                if (active.value) put("is_active", "1")
                if (isNew) {
                    put("price_group", group.value)
                    put("work_kind", kind.value)
                    put("rim_from", from.intValue.toString())
                    put("rim_to", to.intValue.toString())
                    if (initialPricesAll.value) put("initial_prices_all_points", "1")
                }
                // New tariffs send each per-wheel value as entered, with the comma turned into a
                // dot. Existing ones send price_rN, multiplied back by 4 in per-wheel mode, so
                // 2500 becomes 10000.
                for ((rim, value) in fields) {
                    if (isNew) put("unit_price_r$rim", value.replace(',', '.'))
                    else put("price_r$rim", BigDecimal(value.replace(',', '.')).multiply(if (priceMetadata != null) BigDecimal(4) else BigDecimal.ONE).toPlainString())
                }
            }
            scope.launch {
                val key = params["id"].orEmpty()
                // A second tap while a save for the same id is in flight is dropped.
                if (pending.containsKey(key)) return@launch
                pending[key] = params
                busy.value=true; message.value=""; try {
                    val result = api.nativeScreen(bearer, branch, "tire-services", params)
                    // check throws IllegalStateException carrying the server error, which the
                    // outer catch turns into the not-saved message.
                    check(result.text("ok") == "true") { result.text("error") }
                    // On success the editor closes before the reload. A failed reload only sets
                    // the connection message, because the save has already gone through.
                    selected.value=null; try { loadTariffs(api,bearer,branch,data) } catch (e: CancellationException) { throw e } catch (_: Exception) { message.value="Для загрузки тарифов нужна связь." }
                } catch (e: CancellationException) { throw e } catch (_: Exception) { message.value="Тариф не сохранён. Проверьте цены и повторите." } finally { pending.remove(key); busy.value=false }
            }
        }, enabled=!busy.value && from.intValue<=to.intValue && name.value.isNotBlank() &&
            (minutes.value.toIntOrNull() ?: 0) in 1..240 &&
            (percent.value.replace(',', '.').toDoubleOrNull() ?: -1.0) in 0.0..100.0 &&
            fields.values.all { (it.replace(',', '.').toBigDecimalOrNull() ?: BigDecimal(-1)) >= BigDecimal.ZERO }) { Text("Сохранить") }
    }
}
/**
 * Sets data only when ok is "true"; otherwise the IllegalStateException reaches the caller and the
 * previous data stays.
 */
private suspend fun loadTariffs(api: MobileApi, bearer: String, branch: Long, data: MutableState<JsonObject?>) { val obj=api.nativeScreen(bearer,branch,"tire-services"); check(obj.text("ok")=="true") { obj.text("error") }; data.value=obj }

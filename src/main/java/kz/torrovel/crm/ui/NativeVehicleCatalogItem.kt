/*
 * Renders one lazy-list item for the vehicle catalog: a heading and note, totals from the last
 * result, a make picker, a model search field, a refresh button, any error text and a progress
 * bar. All data comes from the MutableState fields passed in, so the composable reads them and
 * writes user choices back into them. Loads happen by launching loadVehicleCatalog in the given
 * scope with every shared state, and are skipped when demo is true. Typing in the search field
 * only updates the query; a load starts only on picking a make or pressing the button.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

class NativeVehicleCatalogItem(
    private val makes: List<JsonObject>,
    private val scope: CoroutineScope,
    private val demo: Boolean,
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val resultState: MutableState<JsonObject?>,
    private val cache: NativeCache,
    private val makeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val errorState: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Heading("Справочник автомобилей")
        Note("Марка и модель выбираются из базы. Тип кузова подставляется автоматически и при необходимости меняется вручную. Если новой машины нет — добавьте её здесь один раз.")
        // The totals line appears only when a result is present and holds a "stats" object, so
        // before the first load nothing is shown.
        resultState.value?.getAsJsonObject("stats")?.let { stats ->
            Text(
                "${text(stats, "makes")} марок · ${
                    text(
                        stats,
                        "models"
                    )
                } моделей · ${text(stats, "verified")} с подтверждённым типом"
            )
        }
        val selectedMake = makeState.value
        // The make is found by comparing each entry's "id" text to makeState; when nothing
        // matches, as with the "0" option, the picker shows "Все марки".
        val selected = makes.firstOrNull { text(it, "id") == selectedMake }
        // The "0" entry is prepended to the makes, so choosing all makes stores "0" in makeState.
        Picker(
            "Марка",
            selected?.let { text(it, "name") } ?: "Все марки",
            listOf("0" to "Все марки") + makes.map { text(it, "id") to text(it, "name") }
        ) { makeId ->
            makeState.value = makeId
            // makeState is updated before launching, so the load receives the newly chosen id
            // through the state it is given.
            scope.launch {
                if (!demo) loadVehicleCatalog(
                    api,
                    bearer,
                    branch,
                    busyState,
                    queryState,
                    makeState,
                    resultState,
                    cache,
                    errorState
                )
            }
        }
        Field("Поиск модели...", queryState.value) {
            queryState.value = it
        }
        // The button is disabled while busyState is true.
        Button(
            onClick = {
                scope.launch {
                    if (!demo) loadVehicleCatalog(
                        api,
                        bearer,
                        branch,
                        busyState,
                        queryState,
                        makeState,
                        resultState,
                        cache,
                        errorState
                    )
                }
            },
            enabled = !busyState.value
        ) { Text("Обновить справочник") }
        // Blank error strings show nothing.
        errorState.value.takeIf { it.isNotBlank() }?.let { Note(it) }
        if (busyState.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }

}

/*
 * Renders the services step of the request form: wash packages appear as a two-column grid of
 * tappable cards, and every other category appears as a collapsible group of checkbox rows with
 * per-item prices. Both views read the selected service ids from the shared draft and report taps
 * through the toggle callback, so selection changes happen outside this code and show up on
 * recomposition. The open or closed state of each group lives in the caller's expandedCategories
 * map, keyed by category string.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.torrovel.crm.data.AdminService
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeRules
import kz.torrovel.crm.data.RequestFormResponse

    /**
     * Declared on ColumnScope, so it must be called inside a Column, and its headers, grid rows
     * and group rows stack in the caller's column.
     */
    @Composable
    internal fun ColumnScope.servicesStep(
        availableServices: List<AdminService>,
        draft: MutableState<NativeDraft>,
        response: RequestFormResponse,
        toggle: (AdminService) -> Unit,
        expandedCategories: SnapshotStateMap<String, Boolean>,
    ) {
        FormStep(3, "Услуги", "Выберите работы — цена и время рассчитаются автоматически")
        // A type of 0L is treated as no body type chosen yet; this only shows a hint, and the
        // lists below still render.
        if (draft.value.type == 0L) Text("Сначала выберите тип кузова", color = muted)
        val packages = availableServices.filter { it.category == "package" }
        if (packages.isNotEmpty()) {
            Text("Пакеты мойки", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Nothing here limits how many packages can be selected; the one-package rule depends
            // on what toggle does.
            Text("Можно выбрать один пакет", color = muted, fontSize = 12.sp)
            // Packages are laid out as a two-column grid of cards
            packages.chunked(2).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { service ->
                        val selected = draft.value.services.contains(service.id)
                        Surface(
                            modifier = Modifier.weight(1f).heightIn(min = 160.dp).clickable { toggle(service) },
                            shape = RoundedCornerShape(20.dp),
                            color = Color(if (selected) 0xFF163956 else 0xFF091C2B),
                            border = BorderStroke(1.dp, Color(if (selected) 0xFF559CF6 else 0xFF29495D)),
                        ) {
                            Column(Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(if (selected) "✓" else "✨", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                Text(service.name, fontWeight = FontWeight.Bold, style = LocalTextStyle.current.copy(lineHeight = 17.sp))
                                Text("${service.durationMinutes} мин", color = muted, fontSize = 12.sp)
                            }
                        }
                    }
                    // With an odd count the last chunk has one card; for 5 packages the chunks are
                    // 2, 2 and 1, and this weighted spacer keeps the lone card at half width.
                    if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        // Puts extra and detailing first, then the remaining categories in their order of first
        // appearance. For categories package, detailing and wax this gives extra, detailing, wax,
        // and extra is then skipped at the empty-group check.
        val displayCats = (listOf("extra", "detailing") + availableServices.map { it.category }.filter { it != "package" }).distinct()
        displayCats.forEach { cat ->
            val group = availableServices.filter { it.category == cat }
            if (group.isNotEmpty()) {
                // A missing key counts as collapsed, so every group starts closed until it is
                // tapped.
                val isOpen = expandedCategories[cat] == true
                HorizontalDivider(Modifier.padding(top = 12.dp), color = Color(0xFF284052))
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 54.dp).clickable { expandedCategories[cat] = !isOpen }.padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A label supplied in the response wins, and the built-in names are used only
                    // when the response has no entry for the category.
                    val label = response.serviceCategories[cat] ?: when (cat) {
                        "extra" -> "Дополнительные услуги"
                        "detailing" -> "Детейлинг"
                        else -> "Другие услуги"
                    }
                    Text(label, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    // Shows how many services in this group are selected, so the count is visible
                    // even while the group is collapsed.
                    Text(
                        group.count { draft.value.services.contains(it.id) }.toString(),
                        color = muted,
                    )
                    Icon(if (isOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
                }
                if (isOpen) group.forEach { service ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable { toggle(service) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val selected = draft.value.services.contains(service.id)
                        // The checkbox has no handler of its own, so taps go to the row's
                        // clickable and toggle runs once per tap.
                        Checkbox(checked = selected, onCheckedChange = null)
                        Column(Modifier.weight(1f)) {
                            Text(service.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text("${service.durationMinutes} мин", color = muted, fontSize = 12.sp)
                        }
                        // The price depends on the chosen body type, and a null price from
                        // NativeRules is shown as 0.
                        Text(money(NativeRules.price(response, service, draft.value.type) ?: 0), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
            }
        }
    }

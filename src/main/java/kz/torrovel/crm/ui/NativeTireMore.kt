/*
 * Renders a scrollable menu of sections, each entry shown only when the caps set holds its key;
 * taps pass either a screen name to navigate or a settings page key to settings.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NativeTireMore(caps: Set<String>, navigate: (String) -> Unit, settings: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Heading("Все разделы")
        // The Клиенты heading depends on customers, so the vehicles button below can appear
        // without it.
        if (caps.contains("customers")) {
            Heading("Клиенты")
            MenuButton("Клиенты", "Контакты, автомобили и история") { navigate("CLIENTS") }
        }
        if (caps.contains("vehicles_manage")) {
            MenuButton("Автомобили", "Каталог марок и моделей") { navigate("VEHICLES") }
        }
        if (caps.contains("tire_storage")) {
            Heading("Хранение")
            MenuButton("Комплекты и договоры", "Приём, фото, ячейки и выдача") { navigate("TIRE_STORAGE") }
        }
        // This heading is unconditional, so it shows even when no management key is present.
        Heading("Управление")
        if (caps.contains("business_units_manage")) {
            MenuButton("Точки и направления", "Филиалы и адреса") { settings("owner-points") }
        }
        if (caps.contains("operations")) {
            MenuButton("Графики и онлайн-запись", "Часы и шаг записи по точкам") { settings("schedules") }
        }
        // Either key is enough, and a set holding both still adds the button once.
        if (caps.contains("services_manage") || caps.contains("site_settings")) {
            MenuButton("Тарифы и услуги", "Стоимость и процент исполнителю") { settings("tariffs") }
        }
        // Shown regardless of caps.
        MenuButton("Настройки компании", "Сотрудники, роли, оплата, бренд и уведомления") { settings("") }
        if (caps.contains("reports")) {
            MenuButton("Начисления мастерам", "Работы и расчёт по услугам") { navigate("TIRE_ACCRUALS") }
        }
        // Always last and shown regardless of caps.
        AppUpdateCheckButton()
    }
}

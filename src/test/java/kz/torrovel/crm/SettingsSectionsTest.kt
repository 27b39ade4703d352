/*
 * Drives the MENU settings sections of a signed-in workspace through the UI and then checks the
 * rows the test server holds, or the phone's own preferences. Each test that saves something puts
 * the touched organization keys, tables or user row back in a finally block, so later tests in the
 * same run start from the seeded data. Server rows are read and written only while holding the
 * server's monitor. The last two tests call homePages directly or sign in with a preset switch,
 * without opening a settings section.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.content.Context
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kz.torrovel.crm.data.BranchWorkspace
import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.ServerHomeAction
import kz.torrovel.crm.ui.Page
import kz.torrovel.crm.ui.homePages
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.str

/** MENU's settings sections added to payments, staff and bays: recognition, home, services, notifications, security, permissions. */
@RunWith(RobolectricTestRunner::class)
class SettingsSectionsTest : WorkspaceTest() {
    /**
     * Looks up organization 1 again on every access and returns the live row rather than a copy,
     * so assertions see what the app's saves wrote and edits to it change what the server serves.
     */
    private val org: JsonObject get() = synchronized(server) { server.rows("organizations").first { it.num("id") == 1L } }

    /**
     * Unlike SettingsTest's helper, this path goes through the "Другие настройки" submenu.
     * performScrollTo is needed because a node below the visible list cannot be clicked. Waiting
     * for loaded makes sure the section's data has arrived before the test touches its controls.
     */
    private fun openSection(title: String, loaded: String) {
        signIn()
        click("Меню")
        waitFor("Другие настройки")
        compose.onNodeWithText("Другие настройки").performScrollTo().performClick()
        compose.onNodeWithText(title).performScrollTo().performClick()
        waitFor(loaded)
    }

    private fun press(text: String) {
        // Only enabled nodes match, so a button that is disabled while a request runs is waited
        // for rather than clicked uselessly.
        val button = hasText(text) and isEnabled()
        // Polls for up to 15 seconds; the helper then clicks the first match after scrolling it
        // into view.
        compose.waitUntil(15_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(button).onFirst().performScrollTo().performClick()
    }

    /** Runs block, then puts back the organization's keys as they were. */
    private fun keepingOrg(vararg keys: String, block: () -> Unit) {
        // A key missing from the row is recorded as null. deepCopy keeps the snapshot from
        // changing when the test edits the same JsonElement in place.
        val before = synchronized(server) { keys.associateWith { org.get(it)?.deepCopy() } }
        // Keys that were absent before are removed and the others are re-added from the snapshot,
        // even when the block throws or an assertion fails.
        try { block() } finally { synchronized(server) { before.forEach { (k, v) -> if (v == null) org.remove(k) else org.add(k, v) } } }
    }

    /**
     * ai_voice is kept as well because a save of the recognition section may write both switches.
     */
    @Test fun photoRecognitionIsSwitchedOff() = keepingOrg("ai_photo", "ai_voice") {
        openSection("Распознавание", "Распознавание по фото")
        click("Распознавание по фото")
        press("Сохранить")
        waitFor("Распознавание сохранено")
        // The single click is expected to turn only ai_photo off, while ai_voice stays "true".
        // This shows that the save sends both switches and that the untouched one keeps its value.
        assertEquals("false", org.str("ai_photo"))
        assertEquals("true", org.str("ai_voice"))
    }

    /** Runs block, then puts back the stand-in's tables as they were. */
    private fun keepingTables(vararg names: String, block: () -> Unit) {
        // Snapshots whole tables from server.db by name, deep-copied for the same reason as in
        // keepingOrg.
        val before = synchronized(server) { names.associateWith { server.db.get(it)?.deepCopy() } }
        // Each table is put back under its name in the finally block, so rows added or priced by
        // the test disappear again.
        try { block() } finally { synchronized(server) { before.forEach { (k, v) -> server.db.add(k, v) } } }
    }

    /**
     * Two separate saves are checked: the home-function switch saves on click, and the ERP menu
     * saves only on "Сохранить меню".
     */
    @Test fun tireServiceIsSwitchedOffAndTheErpMenuLosesAPage() = keepingOrg("tire_service_enabled", "erp_home_slots") {
        openSection("Главная и меню", "Шиномонтаж на главной")
        click("Шиномонтаж на главной")
        waitFor("Функции главной сохранены")
        assertEquals("false", org.str("tire_service_enabled"))
        click("Номенклатура")
        press("Сохранить меню")
        waitFor("Меню производства сохранено")
        // Unticking "Номенклатура" drops ERP_ITEMS, so four slots are left and they keep their
        // listed order.
        assertEquals(listOf("ERP_RECIPES", "ERP_PRODUCTION_REPORT", "ERP_SALES", "ERP_ACCOUNTS"), org.getAsJsonArray("erp_home_slots").map { it.asString })
    }

    @Test fun categoryIsAddedAndATariffSaved() = keepingTables("service_categories", "services", "prices") {
        openSection("Услуги и тарифы", "Воск")
        click("Добавить категорию")
        type("Название категории", "Полировка")
        press("Сохранить категорию")
        waitFor("Категория добавлена")
        // The new category is expected under the key category_4 of the service_categories object,
        // with its name as the value.
        assertEquals("Полировка", server.db.getAsJsonObject("service_categories").get("category_4").asString)
        click("Воск")
        // Text replacement overwrites the current price in the field labelled "Цена · Легковой";
        // typing would append to it.
        compose.onNode(hasSetTextAction() and hasText("Цена · Легковой")).performTextReplacement("2500")
        press("Сохранить")
        waitFor("Тариф сохранён")
        // Builds a map from vehicle_type_id to price for the prices rows of service 4. The
        // "Легковой" field is expected to land under vehicle type 1 with 2500.
        val prices = synchronized(server) { server.rows("prices").filter { it.num("service_id") == 4L }.associate { it.num("vehicle_type_id") to it.num("price") } }
        assertEquals(2500L, prices[1L])
    }

    @Test fun washNotificationsLoseTheirSoundOnTheServerAndOnThisPhone() = keepingOrg("wash_notifications") {
        openSection("Уведомления о мойке", "Уведомлять об окончании мойки")
        click("Звук")
        press("Сохранить")
        waitFor("Уведомления сохранены")
        // The sound switch of the wash notifications is stored as a nested object on the
        // organization, and its sound value is read as the string "false".
        assertEquals("false", org.getAsJsonObject("wash_notifications").str("sound"))
        compose.onNodeWithText("Со звуком").performScrollTo().performClick()
        // The "Со звуком" switch is a separate, phone-only setting kept in SharedPreferences.
        val prefs = context.getSharedPreferences("fenix_native_settings", Context.MODE_PRIVATE)
        // The default of true makes a missing key fail the check, so only a written false passes.
        assertFalse(prefs.getBoolean("sound_enabled", true))
        // commit writes synchronously, so the preference is gone before the next test starts.
        prefs.edit().clear().commit()
    }

    @Test fun ownerSetsAStaffPasswordAndAPermission() {
        // User 4 is the staff member picked below. The live row is kept so that both the password
        // and the permissions saves can be read from it.
        val user = synchronized(server) { server.rows("users").first { it.num("id") == 4L } }
        val before = synchronized(server) { user.deepCopy() }
        try {
            openSection("Безопасность", "Установить пароль сотруднику")
            click("Пользователь: Выберите сотрудника")
            click("Дамир Нуров · washer2")
            type("Новый постоянный пароль", "secret-42")
            // More than one node carries this text, and the confirmation field is the last of
            // them.
            compose.onAllNodes(hasSetTextAction() and hasText("Повторите пароль")).onLast().performTextInput("secret-42")
            press("Сохранить пароль")
            waitFor("Пароль сотрудника сохранён")
            assertEquals("secret-42", user.str("password"))
            // Goes back to the menu and reopens the submenu, because the roles section is a
            // different entry from the security section.
            click("Назад")
            compose.onNodeWithText("Другие настройки").performScrollTo().performClick()
            compose.onNodeWithText("Роли и права").performScrollTo().performClick()
            waitFor("Сотрудник: Выберите сотрудника")
            click("Сотрудник: Выберите сотрудника")
            click("Дамир Нуров")
            click("Работа с клиентами")
            press("Сохранить права")
            waitFor("Права сохранены")
            // The newly ticked "Работа с клиентами" right is expected as "customers", appended
            // after the existing "operations".
            assertEquals(listOf("operations", "customers"), user.getAsJsonArray("permissions").map { it.asString })
        } finally {
            // Every key of the copy is written back, and permissions is removed afterwards.
            synchronized(server) { before.entrySet().forEach { user.add(it.key, it.value) }; user.remove("permissions") }
        }
    }

    @Test fun sectionsShowOnlyToTheSettingsRight() {
        // The washer account lacks the settings right, so the submenu entry should not be offered
        // to it.
        signInAs("washer", "washer123")
        waitFor("Меню")
        click("Меню")
        // Waiting for the sync page title first proves that the menu has rendered, so the missing
        // entry below is not just a screen still loading.
        waitFor(Page.SYNC.title)
        compose.onNodeWithText("Другие настройки").assertDoesNotExist()
    }

    @Test fun homeMenuFollowsTheErpSlotsAndTheTireSwitch() {
        // A production workspace whose server home actions name ERP_SALES before ERP_ITEMS.
        val erp = MobileConfigResponse(true, capabilities = listOf("erp_manage", "operations"),
            homeActions = listOf(ServerHomeAction(action = "ERP_SALES"), ServerHomeAction(action = "ERP_ITEMS")))
        val slots = setOf(Page.ERP_ITEMS, Page.ERP_RECIPES, Page.ERP_PRODUCTION_REPORT, Page.ERP_SALES, Page.ERP_ACCOUNTS)
        // The ERP pages on home follow the order of homeActions, and pages not listed there are
        // left out.
        assertEquals(listOf(Page.ERP_SALES, Page.ERP_ITEMS), homePages(BranchWorkspace.PRODUCTION, erp).filter { it in slots })
        // With no home actions all five ERP pages appear. setOf keeps insertion order, so toList
        // gives the order expected.
        assertEquals(slots.toList(), homePages(BranchWorkspace.PRODUCTION, erp.copy(homeActions = emptyList())).filter { it in slots })
        // With the tire_service feature explicitly false, the tire page must be hidden even though
        // tire_storage is among the capabilities.
        val tires = MobileConfigResponse(true, capabilities = listOf("operations", "reports", "tire_storage"), features = mapOf("tire_service" to false))
        assertFalse(Page.TIRES in homePages(BranchWorkspace.TIRES, tires))
        // With no entry for tire_service at all, the page is shown.
        assertTrue(Page.TIRES in homePages(BranchWorkspace.TIRES, tires.copy(features = emptyMap())))
    }

    @Test fun requestFormRecognitionFollowsTheAiSwitches() = keepingOrg("ai_photo") {
        // The switch is set on the server before sign-in, so the app reads it with its first
        // configuration load.
        synchronized(server) { org.addProperty("ai_photo", false) }
        signIn()
        // More than one "Новая заявка" node may exist on the home screen, and the first one opens
        // the request form.
        compose.onAllNodesWithText("Новая заявка")[0].performClick()
        waitFor("Фото отключено владельцем")
        // Only the photo switch was turned off, so the voice notice must stay absent.
        compose.onNodeWithText("Голос отключён владельцем").assertDoesNotExist()
    }
}

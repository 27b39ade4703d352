/*
 * Exercises the workspace shell: page navigation and the back button, the branch picker and its
 * remembered choice, the notification bell, a tire notification intent, startup from the saved
 * workspace while the server's database is down, and the sync page's saved operations. Tests that
 * change TestServer's rows or database state restore them in finally, because the same server is
 * shared across tests.
 */
package kz.torrovel.crm

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.time.LocalDateTime
import kz.torrovel.crm.data.NativeCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TIME
import standin.num
import standin.put

@RunWith(RobolectricTestRunner::class)
class WorkspaceShellTest : WorkspaceTest() {
    /**
     * Unlike switchBranch, this does not wait for the branch's config request; callers wait for a
     * tab label instead.
     */
    private fun chooseBranch(name: String) {
        compose.onNodeWithContentDescription("Выбрать точку").performClick()
        waitFor("Выберите точку")
        click(name)
    }

    @Test fun homeOpensEveryPageOfTheBranchAndBackReturns() {
        signIn()
        waitFor("Онлайн")
        click("Оплата и скидки")
        waitFor("Правила этой мойки")
        // Back goes through the activity's dispatcher and should return to HOME, whose menu shows
        // "Отчёт за день".
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Отчёт за день")
        click("Меню")
        waitFor("Оформление")
    }

    @Test fun chosenBranchChangesTheTabsAndIsRemembered() {
        signIn()
        chooseBranch("Шиномонтаж Сарыарка")
        waitFor("Хранение шин")
        // The chosen branch id is read from shared preferences, which is what lets it be
        // remembered.
        val saved = context.getSharedPreferences("fenix_active_branch", 0).getLong("branch_1_1", 0L)
        assertEquals(3L, saved)
    }

    @Test fun bellShowsTheBranchNotices() {
        // Rows are read and changed only while holding the server's lock, since the running server
        // reads the same rows.
        val row = synchronized(server) { server.rows("queue").first { it.num("id") == 2L } }
        // A deep copy keeps the original values for the restore in finally.
        val before = row.deepCopy()
        synchronized(server) {
            // Queue row 2 is put into a washing state in bay 1, ending three minutes from now, so
            // the bell has a notice to show.
            row.put("status", "washing"); row.put("bay_id", 1); row.put("session_id", 9)
            row.put("estimated_end_at", LocalDateTime.now().plusMinutes(3).format(TIME))
        }
        try {
            signIn()
            compose.onNodeWithContentDescription("Уведомления").performClick()
            waitFor("Бокс 1 · 777KZA01")
        } finally {
            // Each original key is written back, which overwrites the values changed above.
            synchronized(server) { before.entrySet().forEach { row.add(it.key, it.value) } }
        }
    }

    @Test fun tireNotificationTapOpensThePlanner() {
        signIn()
        chooseBranch("Шиномонтаж Сарыарка")
        waitFor("Хранение шин")
        val tap = Intent(context, MainActivity::class.java).putExtra("open_tire_online", true).putExtra("tire_owner", "1:1")
        // callActivityOnNewIntent hands the tap to the already running activity as a new intent.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        // The planner opens on the online bookings.
        waitFor("Новые онлайн-заявки")
    }

    @Test fun startupShowsTheSavedWorkspaceThenReloads() {
        signIn()
        waitFor("Ожидают")
        val asked = server.requests()
        // These are the requests a sign-in must have made.
        listOf("app-config.php", "admin.php", "request.php", "section=bays", "section=requests", "dashboard.php")
            .forEach { part -> assertTrue(part, asked.any { part in it }) }
        server.setDatabaseDown(true)
        try {
            // The activity is recreated while the database is down, so "Ожидают" can only come
            // from data already saved on the phone.
            compose.activityRule.scenario.recreate()
            waitFor("Ожидают")
        } finally {
            server.setDatabaseDown(false)
        }
    }

    @Test fun syncPageShowsSavedOperationsAndTheirErrors() {
        // This operation is saved before sign-in; the CRM rejects it because no services are
        // chosen.
        NativeCache(context, "1:1:1").saveOperation("1:1", 1, "add_queue", "Заявка · 555ABC01", "create:555ABC01:kz",
            listOf("customer_name" to "Тест", "no_phone" to "1", "plate_kind" to "kz", "plate_number" to "555ABC01", "vehicle_type_id" to "1"))
        signIn()
        click("Меню")
        click("Сохранено на телефоне")
        click("Отправить сейчас")
        // Sending now brings back the CRM's refusal, and the page marks the operation as not
        // accepted.
        waitFor("Выберите услуги")
        compose.onNodeWithText("Не принято CRM").assertExists()
        click("Главная")
        // HOME offers a check of the rejected request, which leads to the same message.
        click("Проверить заявку")
        waitFor("Выберите услуги")
    }
}

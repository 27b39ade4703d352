/*
 * Checks that dialogs with a text field save through to the server: payment methods, staff,
 * vehicle makes and models, and closing a wash's payment. Before each test the five tables these
 * saves change are deep-copied into kept. After each test every table is emptied and refilled from
 * its copy, so rows a test adds or edits do not reach the next one. Assertions poll deep copies of
 * rows taken under the server lock.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TIME
import standin.num
import standin.put
import standin.str

/** The saves of the dialogs with a text field: payment methods, staff, vehicle makes and models, the wash card's close payment. */
@RunWith(RobolectricTestRunner::class)
class DialogSavesTest : WorkspaceTest() {
    /**
     * Maps each table name to its deep copy taken before the test; restoreState writes these back.
     */
    private val kept = mutableMapOf<String, JsonArray>()

    // The tables these saves change come back as they were after each test.
    @Before fun keepState() {
        synchronized(server) { listOf("payment_methods", "users", "makes", "models", "queue").forEach { kept[it] = server.table(it).deepCopy() } }
    }

    @After fun restoreState() {
        // Each table is emptied and refilled in place, so the server keeps the same JsonArray
        // object rather than getting a new one.
        synchronized(server) { kept.forEach { (name, rows) -> server.table(name).apply { while (size() > 0) remove(0); addAll(rows) } } }
    }

    /**
     * Copies are made under the lock, so callers can filter them afterwards without holding it.
     */
    private fun rows(table: String) = synchronized(server) { server.rows(table).map { it.deepCopy() } }

    /**
     * Opens a settings page from Меню; loaded is text showing that the page's data has arrived.
     */
    private fun openSettings(title: String, loaded: String) {
        signIn()
        click("Меню")
        waitFor(title)
        click(title)
        waitFor(loaded)
    }

    @Test fun paymentMethodIsAdded() {
        openSettings("Методы оплаты", "Перевод")
        click("+ Добавить метод")
        type("Название", "Halyk")
        click("Сохранить")
        // The new method must be saved active; active is compared as the string true.
        compose.waitUntil(15_000) { rows("payment_methods").any { it.str("name") == "Halyk" && it.str("active") == "true" } }
        waitFor("Halyk")
    }

    @Test fun staffMemberIsAdded() {
        openSettings("Сотрудники", "Дамир Нуров")
        click("Добавить сотрудника")
        type("Имя сотрудника", "Тимур Ким")
        click("Сохранить")
        // A staff member added with only a name is saved with role washer.
        compose.waitUntil(15_000) { rows("users").any { it.str("name") == "Тимур Ким" && it.str("role") == "washer" } }
        waitFor("Тимур Ким")
    }

    @Test fun vehicleMakeAndModelAreAdded() {
        signIn()
        compose.onAllNodesWithText("Автомобили")[0].performClick()
        waitFor("Hyundai")
        click("Добавить марку")
        type("Название марки", "Haval")
        click("Создать")
        // The make row must exist on the server before a model is added to Hyundai.
        compose.waitUntil(15_000) { rows("makes").any { it.str("name") == "Haval" } }
        click("Hyundai")
        waitFor("Hyundai Tucson")
        click("Добавить модель")
        type("Модель", "Creta")
        click("Создать")
        waitFor("Hyundai Creta")
        // Hyundai's id is looked up by name, and the new model must carry it as make_id.
        val hyundai = rows("makes").first { it.str("name") == "Hyundai" }.num("id")
        check(rows("models").any { it.str("name") == "Creta" && it.num("make_id") == hyundai })
    }

    @Test fun washCardClosesThePayment() {
        // Queue row 2 is put into washing on bay 2 with Ерлан Касымов and a 30-minute estimate, so
        // a wash card for it shows on the bays page; restoreState puts the queue back.
        synchronized(server) {
            server.rows("queue").first { it.num("id") == 2L }.apply {
                put("status", "washing"); put("bay_id", 2); put("session_id", 9); put("washer", "Ерлан Касымов")
                put("started_at", server.stamp()); put("estimated_end_at", server.now().plusMinutes(30).format(TIME)); put("estimated_minutes", 30)
            }
        }
        signIn()
        click("Посты и очередь")
        waitFor("Мойщик: Ерлан Касымов")
        // The last Изменить регламент on the page is scrolled into view and pressed to open the
        // wash card.
        compose.onAllNodesWithText("Изменить регламент").onLast().performScrollTo().performClick()
        waitFor("Закрыть оплату")
        // The first Закрыть оплату opens the payment form; the last one, inside the form, confirms
        // it after Наличные is picked from the opened menu.
        compose.onAllNodesWithText("Закрыть оплату").onFirst().performClick()
        waitFor("Итоговая сумма ₸")
        click("Способ оплаты: Выберите")
        compose.onAllNodes(hasText("Наличные") and hasClickAction()).onLast().performClick()
        compose.onAllNodesWithText("Закрыть оплату").onLast().performClick()
        // A completed status on queue row 2 shows that the payment was closed.
        compose.waitUntil(15_000) { rows("queue").first { it.num("id") == 2L }.str("status") == "completed" }
    }
}

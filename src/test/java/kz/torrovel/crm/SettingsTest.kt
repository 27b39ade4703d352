/*
 * Drives three MENU settings sections through the UI on top of WorkspaceTest: bays, payment
 * methods and staff. Each action is followed by a check of the row the test server keeps. The bay
 * test switches a bay off and back on so it ends where it began, and the staff test restores the
 * user row in a finally block.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.str

/** MENU's settings sections: bays switched off and on, the payment methods, a staff member fired. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : WorkspaceTest() {
    /**
     * Here the section titles are listed directly under "Меню", without a submenu.
     */
    private fun openSection(title: String, loaded: String) {
        signIn()
        click("Меню")
        waitFor(title)
        click(title)
        waitFor(loaded)
    }

    /** Clicks the first (or last) enabled node with this text once the screen is not busy. */
    private fun press(text: String, last: Boolean = false) {
        val button = hasText(text) and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // last picks the final match, used where several identical buttons are listed and the
        // wanted one comes last.
        compose.onAllNodes(button).let { if (last) it.onLast() else it.onFirst() }.performClick()
    }

    /**
     * Returns the live bay row, so its status reflects what the app's request changed.
     */
    private fun bay(id: Long) = synchronized(server) { server.rows("bays").first { it.num("id") == id } }

    @Test fun bayIsSwitchedOffForAnHourAndBackOn() {
        openSection("Боксы и посты", "Бокс 3")
        // Reserving on the last listed bay opens the actions that include switching it off; the
        // assertions below treat that bay as bay 3.
        press("Зарезервировать", last = true)
        press("Отключить")
        // Matches the start of the repair label; the time that follows it is left unchecked.
        waitFor("Ремонт бокса · до ")
        assertEquals("temporarily_unavailable", bay(3).str("availability_status"))
        press("Включить")
        // While bay 3 is off it shows no reserve button, so three buttons again means the list has
        // reloaded with the bay available.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Зарезервировать").fetchSemanticsNodes().size == 3 }
        assertEquals("available", bay(3).str("availability_status"))
    }

    // The payment method and staff editors' saves are driven in DialogSavesTest.
    @Test fun paymentMethodsAreListedWithTheirUse() {
        openSection("Методы оплаты", "Перевод")
        compose.onNodeWithText("Kaspi").assertExists()
        // Exactly three methods are expected to be marked as used at payment, and one is expected
        // to be switched off.
        compose.onAllNodesWithText("Используется при оплате").assertCountEquals(3)
        compose.onNodeWithText("Выключен").assertExists()
        // Confirms that the list came from a request whose URL carries screen=settings.
        assertTrue(server.requests().any { "screen=settings" in it })
    }

    @Test fun staffMemberIsFired() {
        val user = synchronized(server) { server.rows("users").first { it.num("id") == 4L } }
        val before = synchronized(server) { user.deepCopy() }
        try {
            openSection("Сотрудники", "Дамир Нуров")
            // The shift label can appear on several cards, so only the first is asserted.
            compose.onAllNodesWithText("Смена: 10:00–22:00").onFirst().assertExists()
            // The last fire button is expected to belong to the staff member being fired.
            press("Уволить", last = true)
            waitFor("Уволить сотрудника?")
            press("Подтвердить")
            waitFor("Неактивен")
            assertEquals("false", user.str("active"))
            // Firing also clears the stored password to an empty string.
            assertEquals("", user.str("password"))
        } finally {
            // All keys of the copy are written back, and active is then removed from the row.
            synchronized(server) { before.entrySet().forEach { user.add(it.key, it.value) }; user.remove("active") }
        }
    }
}

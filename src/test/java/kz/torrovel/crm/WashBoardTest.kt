/*
 * Drives the bays board and the new request form through Compose clicks, then checks the effect in
 * the server's queue table as well as on screen. keepState deep-copies queue and releases and
 * empties releases before each test. restoreState refills both tables afterwards, so a test may
 * edit or add rows freely. Every read or write of server tables holds the server's monitor.
 * Server-side effects are awaited by polling with waitUntil for up to 15 seconds.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TIME
import standin.num
import standin.put
import standin.str

/** The car wash board (Page.BAYS) and the new wash request (Page.REQUEST) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WashBoardTest : WorkspaceTest() {
    /**
     * Deep copies of the server tables taken before each test, keyed by table name; restoreState
     * refills the live tables from them.
     */
    private val kept = mutableMapOf<String, JsonArray>()

    // The queue comes back as it was after each test; releases other tests publish are held back,
    // so no update offer covers the board.
    @Before fun keepState() {
        synchronized(server) {
            listOf("queue", "releases").forEach { kept[it] = server.table(it).deepCopy() }
            // Releases stay empty for the whole test; the copy taken just above is what
            // restoreState brings back.
            server.table("releases").apply { while (size() > 0) remove(0) }
        }
    }

    @After fun restoreState() {
        // Each live table is emptied in place and refilled with its kept rows, so anything holding
        // the same JsonArray sees the restored rows.
        synchronized(server) { kept.forEach { (name, rows) -> server.table(name).apply { while (size() > 0) remove(0); addAll(rows) } } }
    }

    /**
     * Free bays as the board should show them: three bays in branch 1, less each queue row there
     * with status washing; one washing car gives 3 - 1 = 2.
     */
    private fun freeBays() = 3 - synchronized(server) { server.rows("queue").count { it.num("branch_id") == 1L && it.str("status") == "washing" } }

    /**
     * Null when no queue row has the plate, which lets a wait poll until a new request appears on
     * the server.
     */
    private fun row(plate: String) = synchronized(server) { server.rows("queue").firstOrNull { it.str("plate") == plate } }

    /** Clicks a text of the long page, scrolled into view first. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun pick(picker: String, option: String) {
        // The picker is found by its label with the unset value, such as "Бокс: Выберите"; a
        // picker already set shows other text and would not match.
        tap("$picker: Выберите")
        // The option of the opened menu, not a text of the same name on the page.
        compose.onAllNodes(hasText(option) and hasClickAction()).onLast().performClick()
    }

    private fun openBays() {
        signIn()
        click("Посты и очередь")
        // Бокс 3 on screen is taken as the sign that the whole board has loaded.
        waitFor("Бокс 3")
    }

    @Test fun boardShowsTheBaysAndTheWaitingQueue() {
        openBays()
        waitFor("777KZA01")
        // Screen and server must agree: the count of "Свободен" labels equals freeBays().
        assertEquals(freeBays(), compose.onAllNodesWithText("Свободен").fetchSemanticsNodes().size)
        compose.onNodeWithText("Заехать в бокс").assertExists()
    }

    @Test fun aWashStartsOnAFreeBayAndIsFinished() {
        openBays()
        waitFor("Заехать в бокс")
        tap("Заехать в бокс")
        pick("Бокс", "Бокс 2")
        pick("Мойщик", "Ерлан Касымов")
        tap("Заехать")
        // The start is confirmed on the server first; then the row must hold the bay that was
        // picked.
        compose.waitUntil(15_000) { row("777KZA01")?.str("status") == "washing" }
        assertEquals(2L, row("777KZA01")!!.num("bay_id"))
        waitFor("Мойщик: Ерлан Касымов")
        // Бокс 2's button: a car another test left in Бокс 1 has one too.
        compose.onAllNodesWithText("Завершить").onLast().performScrollTo().performClick()
        tap("Принять оплату и завершить")
        compose.waitUntil(15_000) { row("777KZA01")?.str("status") == "completed" }
        assertEquals("paid", row("777KZA01")!!.str("payment_status"))
        // Finishing frees Бокс 2, so the label count is polled until it matches the server again.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Свободен").fetchSemanticsNodes().size == freeBays() }
    }

    @Test fun theWashCardExtendsTheWash() {
        synchronized(server) {
            // Order 2 is set washing in Бокс 2 directly in the server table, for 30 minutes from
            // the server's clock, so the board opens on a running wash.
            server.rows("queue").first { it.num("id") == 2L }.apply {
                put("status", "washing"); put("bay_id", 2); put("session_id", 9); put("washer", "Ерлан Касымов")
                put("started_at", server.stamp()); put("estimated_end_at", server.now().plusMinutes(30).format(TIME)); put("estimated_minutes", 30)
            }
        }
        openBays()
        waitFor("Мойщик: Ерлан Касымов")
        compose.onAllNodesWithText("Изменить регламент").onLast().performScrollTo().performClick()
        waitFor("Бокс 2 · 777KZA01")
        waitFor("Закрыть оплату")
        // Only the last clickable "+15" is pressed, the card's button; the wash then goes from 30
        // to 30 + 15 = 45 estimated minutes.
        compose.onAllNodes(hasText("+15") and hasClickAction()).onLast().performClick()
        compose.waitUntil(15_000) { row("777KZA01")?.num("estimated_minutes") == 45L }
    }

    @Test fun aNewRequestIsSentAndShownInTheQueue() {
        signIn()
        click("Новая заявка")
        waitFor("Госномер Казахстана")
        type("Госномер Казахстана", "555ABC01")
        pick("Марка", "Toyota")
        pick("Модель", "Camry")
        compose.onNodeWithText("Экспресс-мойка").performScrollTo().performClick()
        // Matched as a substring, since the button's text holds more than these words.
        compose.onNodeWithText("Создать заявку", substring = true).performScrollTo().performClick()
        compose.waitUntil(15_000) { row("555ABC01") != null }
        // The single service chosen is stored as the row's services text.
        assertEquals("Экспресс-мойка", row("555ABC01")!!.str("services"))
        waitFor("Посты и очередь")
        waitFor("555ABC01")
    }
}

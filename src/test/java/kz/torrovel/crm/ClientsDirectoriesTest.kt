/*
 * Drives the owner's clients list, vehicle catalog and regulations pages through the Compose test
 * API, then checks the server's request log and tables. Each test signs in, opens a page by the
 * first node with its title, and waits for content before acting. The regulations test edits a
 * services row and sets it back to 20 minutes in finally, so other tests start from that duration.
 */
package kz.torrovel.crm

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.put
import standin.str

/** Clients, the vehicle catalog and the service regulations, opened from HOME as the owner. */
@RunWith(RobolectricTestRunner::class)
class ClientsDirectoriesTest : WorkspaceTest() {
    /** A page's title is on HOME's menu and on its tab: either opens it. */
    private fun open(page: String) = compose.onAllNodesWithText(page)[0].performClick()

    /**
     * Waits up to 15 seconds until no node contains text as a substring; used to confirm that a
     * notice or a filtered-out row has left the screen.
     */
    private fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    @Test fun vehicleCatalogShowsTheModelsOfAPopularMake() {
        signIn()
        open("Автомобили")
        waitFor("Hyundai")
        click("Hyundai")
        waitFor("Hyundai Tucson")
        compose.onNodeWithText("Hyundai Accent").assertExists()
        // The request log must hold a vehicles screen call filtered by make_id=2, the call that
        // loaded the make's models.
        assertTrue(server.requests().any { "screen=vehicles" in it && "make_id=2" in it })
    }

    @Test fun regulationsSaveTheTypedDuration() {
        val express = synchronized(server) { server.rows("services").first { it.str("name") == "Экспресс-мойка" } }
        try {
            signIn()
            open("Регламент")
            waitFor("Экспресс-мойка")
            // Edits the first node that both accepts text and carries this label; the assertion
            // below expects it to belong to Экспресс-мойка.
            compose.onAllNodes(hasSetTextAction() and hasText("Контрольное время, мин"))[0].performTextReplacement("25")
            // The unsaved-change notice confirms that the edit registered before saving.
            waitFor("Изменение не сохранено.")
            click("Сохранить регламент")
            // The notice disappearing marks the save as finished, so the row is read only after
            // that.
            gone("Изменение не сохранено.")
            // express is the server's own row object, so the saved value is visible through it;
            // num reads it as a Long.
            assertEquals(25L, synchronized(server) { express.num("duration_minutes") })
        } finally {
            // Restores 20 minutes whether the test passed or failed.
            synchronized(server) { express.put("duration_minutes", 20) }
        }
    }

    @Test fun clientsAreSearchedAndOpened() {
        signIn()
        open("Клиенты")
        waitFor("Нурлан Абенов")
        // Searching 777 filters the list; waiting for Нурлан Абенов to vanish proves the filter
        // applied before the card is opened.
        type("Поиск", "777")
        gone("Нурлан Абенов")
        waitFor("Алия Серикова")
        // The card is pressed through its click action: a touch would land on the still focused search field.
        compose.onNodeWithText("Алия Серикова").performSemanticsAction(SemanticsActions.OnClick)
        // The opened card lists where the client's car is washed, the plate 777KZA01 and one
        // purchase.
        waitFor("Мойки, где есть автомобиль клиента")
        waitFor("777KZA01")
        compose.onNodeWithText("Покупок: 1").assertExists()
    }
}

/*
 * Checks that the bays page's reload button fetches the queue again: order 2's plate is changed on
 * the server after the page has loaded, and the new plate must appear once the button is pressed.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.put
import standin.str

/** The bays page's reload button (NativeWorkspaceQueueItem through reloadLaunch). */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WashReloadTest : WorkspaceTest() {
    @Test fun theReloadButtonShowsTheServersQueue() {
        signIn()
        click("Посты и очередь")
        waitFor("Бокс 3")
        val row = synchronized(server) { server.rows("queue").first { it.num("id") == 2L } }
        val plate = synchronized(server) { row.str("plate") }
        try {
            // The old plate is put back in finally, so later tests see the queue unchanged.
            synchronized(server) { row.put("plate", "555REL02") }
            waitFor("Обновить")
            compose.onNodeWithText("Обновить").performScrollTo().performClick()
            waitFor("555REL02")
        } finally {
            synchronized(server) { row.put("plate", plate) }
        }
    }
}

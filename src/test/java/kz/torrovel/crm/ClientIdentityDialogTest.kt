/*
 * Checks that cancelling the identity check dialog leaves a pending document untouched. Under the
 * server lock, the test attaches one identity file to client 2 and records that file array and the
 * operations count. It then drives the UI from sign-in to the dialog and out through Отмена, and
 * compares both values afterwards. The finally block removes the attached array, so later tests
 * see the client without it.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.obj
import standin.str

/** The identity check dialog's cancel (NativeClientsCancelButton): it closes the dialog and sends nothing. */
@RunWith(RobolectricTestRunner::class)
class ClientIdentityDialogTest : WorkspaceTest() {
    @Test fun cancelClosesTheCheckWithoutSaving() {
        val client = synchronized(server) { server.rows("clients").first { it.num("id") == 2L } }
        // The array and the operations count are read in the same locked block that adds the file,
        // so the baseline matches the state the app loads.
        val (files, operations) = synchronized(server) {
            client.add("identity_files", com.google.gson.JsonArray().apply {
                add(obj("id" to 72, "original_name" to "id.jpg", "content_type" to "image/jpeg", "verification_status" to "Ожидает проверки", "verification_reason" to ""))
            })
            client.getAsJsonArray("identity_files") to server.rows("operations").size
        }
        try {
            signIn()
            compose.onAllNodesWithText("Клиенты")[0].performClick()
            waitFor("Алия Серикова")
            click("Алия Серикова")
            waitFor("Редактировать")
            waitFor("id.jpg")
            compose.onNodeWithText("Проверить документ").performScrollTo().performClick()
            waitFor("Проверка удостоверения")
            click("Отмена")
            // The dialog counts as closed only once no node with its title remains; waitUntil
            // fails the test after 15 seconds.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Проверка удостоверения").fetchSemanticsNodes().isEmpty() }
            // files is the JsonArray held inside the server's client row, so a status the dialog
            // saved would show here.
            assertEquals("Ожидает проверки", files[0].asJsonObject.str("verification_status"))
            // An unchanged count means the cancel posted no operation.
            assertEquals(operations, synchronized(server) { server.rows("operations").size })
        } finally { synchronized(server) { client.remove("identity_files") } }
    }
}

/*
 * Exercises a client's card through the UI and checks the server's tables afterwards. Each test
 * opens the card from the clients list, edits or adds data, waits for the toast or the text the
 * screen shows, then reads the client row, operations log or service records from the server under
 * its lock. Tests that change server data snapshot the affected rows first and restore them in a
 * finally block, so the shared seed stays the same for every test. Photo picking is answered by
 * feeding a result back to the activity's started intent.
 */
package kz.torrovel.crm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import java.io.File
import kz.torrovel.crm.ui.CUSTOMER_PHOTO_LIMIT
import kz.torrovel.crm.ui.customerPhotoProblem
import kz.torrovel.crm.ui.customerPhotoType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.num
import standin.obj
import standin.str

/** A client's card: the name and phone sent through the outbox, the identity check, the photos. */
@RunWith(RobolectricTestRunner::class)
class ClientCardTest : WorkspaceTest() {
    /**
     * Re-read on each access under the lock; the client with id 2 must exist in the seed, or
     * `first` throws.
     */
    private val client get() = synchronized(server) { server.rows("clients").first { it.num("id") == 2L } }

    private fun openClient() {
        signIn()
        compose.onAllNodesWithText("Клиенты")[0].performClick()
        waitFor("Алия Серикова")
        click("Алия Серикова")
        waitFor("Редактировать")
    }

    /** The save's toast, posted to the main looper, which the compose rule does not run by itself. */
    private fun toast(text: String) = compose.waitUntil(15_000) {
        // Each poll runs the main looper's pending work, so the toast is actually shown before its
        // text is checked.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast()?.toString() == text
    }

    /** Runs block, then puts the client row, and the queue that a contact change rewrites, back as they were. */
    private fun keepingClient(block: () -> Unit) {
        val row = client
        // Deep copies, so later edits to the live objects don't change the saved state.
        val (before, queue) = synchronized(server) { row.deepCopy() to server.table("queue").deepCopy() }
        try { block() } finally {
            synchronized(server) {
                // The row is emptied and refilled in place rather than replaced, so the clients
                // table still holds the same object and the `client` getter finds it.
                row.entrySet().map { it.key }.forEach(row::remove); before.entrySet().forEach { row.add(it.key, it.value) }
                // The queue array is also cleared in place and refilled from the copy, since a
                // contact change rewrites its rows.
                server.table("queue").apply { while (size() > 0) remove(0); addAll(queue) }
            }
        }
    }

    private fun editContact(name: String, phone: String) {
        click("Редактировать")
        // Matches the editable field carrying this label, not the label text elsewhere on the
        // card.
        compose.onNode(hasSetTextAction() and hasText("Имя клиента")).performTextReplacement(name)
        compose.onNode(hasSetTextAction() and hasText("Телефон")).performTextReplacement(phone)
        click("Сохранить")
    }

    @Test fun nameAndPhoneAreSentThroughTheOutbox() = keepingClient {
        openClient()
        editContact("Алия Ким", "+77021112233")
        toast("Имя и телефон клиента обновлены.")
        assertEquals("Алия Ким", client.str("name"))
        // The phone is stored as digits only: "+77021112233" becomes "77021112233".
        assertEquals("77021112233", client.str("phone"))
        assertEquals("update_contact", synchronized(server) { server.rows("operations").last().str("action") })
        waitFor("Алия Ким")
    }

    @Test fun aRejectedChangeShowsTheServerErrorAndKeepsTheName() = keepingClient {
        openClient()
        // Nine digits pass the form's 8..15 check, but the CRM wants 10 or more.
        editContact("Алия Ким", "770211122")
        toast("Проверьте телефон клиента")
        assertEquals("Алия Серикова", client.str("name"))
    }

    @Test fun identityDocumentIsRejectedWithAReason() = keepingClient {
        synchronized(server) {
            // Seeds one uploaded document awaiting verification, so the card offers the check.
            client.add("identity_files", com.google.gson.JsonArray().apply {
                add(obj("id" to 71, "original_name" to "passport.jpg", "content_type" to "image/jpeg", "verification_status" to "Ожидает проверки", "verification_reason" to ""))
            })
        }
        openClient()
        // The button may be below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText("Проверить документ").performScrollTo().performClick()
        waitFor("Проверка удостоверения")
        // Opens the decision dropdown, which shows the current choice, to switch it to rejection.
        click("Решение: Подтвердить")
        click("Отклонить")
        compose.onNode(hasSetTextAction() and hasText("Причина")).performTextReplacement("Скан нечитаемый")
        click("Сохранить проверку")
        waitFor("Отклонён")
        val file = client.getAsJsonArray("identity_files")[0].asJsonObject
        assertEquals("Скан нечитаемый", file.str("verification_reason"))
    }

    /** Presses the add button and answers the photo picker with this file. */
    private fun addPhoto(button: String, picked: File) {
        // Clears earlier toasts so the wait at the end of this helper cannot be met by a previous
        // "photo added".
        ShadowToast.reset()
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Answers the intent the button started with RESULT_OK and the file's URI, as a picker
        // would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        toast("Фото добавлено")
    }

    @Test fun clientAndVehiclePhotosAreAddedAndOpened() = keepingClient {
        // A real 40×30 PNG, so type detection from the bytes sees a PNG signature.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val picked = File(context.cacheDir, "client.png").apply { writeBytes(png) }
        openClient()
        addPhoto("Добавить фото автомобиля", picked)
        waitFor("Фото автомобиля")
        // The vehicle photo lands on the client's first vehicle.
        assertEquals("image/png", client.getAsJsonArray("vehicles")[0].asJsonObject.getAsJsonObject("photo").str("content_type"))
        addPhoto("Добавить фото клиента", picked)
        assertEquals("image/png", client.getAsJsonObject("avatar").str("content_type"))
        waitFor("Открыть фото")
        click("Открыть фото")
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Фото клиента")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun onlyJpegPngOrWebpUpToTenMegabytesIsAPhoto() {
        // Types are taken from the leading bytes: FF D8 FF gives JPEG, RIFF with WEBP at byte 8
        // gives WebP, anything else null.
        assertEquals("image/jpeg", customerPhotoType(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0)))
        assertEquals("image/webp", customerPhotoType("RIFF0000WEBPVP8 ".toByteArray()))
        assertNull(customerPhotoType("%PDF-1.4".toByteArray()))
        // Exactly the limit is accepted; one byte more, zero bytes or an unknown type each yield a
        // problem.
        assertNull(customerPhotoProblem("image/png", CUSTOMER_PHOTO_LIMIT))
        assertNotNull(customerPhotoProblem("image/png", CUSTOMER_PHOTO_LIMIT + 1))
        assertNotNull(customerPhotoProblem("image/png", 0))
        assertNotNull(customerPhotoProblem(null, 100))
    }

    private fun addServiceRecord(title: String) {
        compose.onNodeWithText("Добавить запись").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement(title)
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
    }

    /** A car's service book: a record is added and listed; a reload that fails after a confirmed save doesn't undo it. */
    @Test fun serviceBookRecordIsAddedAndAFailedReloadKeepsItsMessage() {
        // Service records are restored from this copy in the finally block below.
        val records = synchronized(server) { server.table("service_records").deepCopy() }
        try {
            openClient()
            waitFor("Сервисная книжка")
            compose.onNodeWithText("Сервисная книжка").performScrollTo().performClick()
            waitFor("Сервисная книжка пока пуста")
            addServiceRecord("Замена масла")
            waitFor("«Замена масла» добавлена")
            waitFor("Подтверждено CRM")
            // The predicate matches the service-book POST; the second save must still be reported
            // as added even though the reload after it fails.
            server.downAfter = { it.startsWith("POST") && "screen=service-book" in it }
            addServiceRecord("Замена фильтра")
            waitFor("«Замена фильтра» добавлена")
            // Two rows, since the book was confirmed empty before the first record.
            assertEquals(2, synchronized(server) { server.rows("service_records").size })
        } finally {
            // Clears the predicate and brings the database back up, so later tests don't inherit a
            // failing server.
            server.downAfter = null
            server.setDatabaseDown(false)
            synchronized(server) { server.table("service_records").apply { while (size() > 0) remove(0); addAll(records) } }
        }
    }
}

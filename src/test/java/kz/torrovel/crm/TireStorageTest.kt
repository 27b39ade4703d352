package kz.torrovel.crm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeTireRules
import kz.torrovel.crm.ui.TireIntakeDraft
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import standin.num
import standin.str

/** Tire storage of "Шиномонтаж Сарыарка" through MainActivity: the list, intake with its photo, a set's statuses, the contract. */
@RunWith(RobolectricTestRunner::class)
class TireStorageTest : WorkspaceTest() {
    private val kept = synchronized(server) { server.rows("tire_sets").map { it.deepCopy() } }

    /** The sets are put back as the seed has them. */
    @After fun restoreSets() = synchronized(server) { server.table("tire_sets").run { removeAll { true }; kept.forEach(::add) }; Unit }

    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and isEnabled()).onFirst().performScrollTo().performClick()
    }

    private fun set(plate: String) = synchronized(server) { server.rows("tire_sets").firstOrNull { it.str("plate_number") == plate } }

    private fun openStorage() {
        signIn()
        switchBranch("Шиномонтаж Сарыарка", 3)
        tap("Хранение шин")
        waitFor("148KAR09")
    }

    /** Ready sets go out only with a signed contract; a stored set is made ready and taken back; the card shows the log. */
    @Test fun aTireWorkerMovesSetsThroughTheirStatuses() {
        synchronized(server) { server.table("tire_sets").add(kept[0].deepCopy().apply {
            addProperty("id", 2); addProperty("status", "stored"); addProperty("plate_number", "222SSS09"); addProperty("storage_location", "A-02")
            addProperty("contract_status", "pending_signature"); remove("prepared_at"); remove("prepared_by")
        }) }
        signInAs("tires", "tires123")
        tap("Хранение шин")
        waitFor("222SSS09")
        tap("Снято, готово к выдаче")
        compose.waitUntil(15_000) { set("222SSS09")!!.str("status") == "ready" }
        assertEquals("Асхат Бекенов", set("222SSS09")!!.str("prepared_by"))
        // Only the signed set can be issued.
        waitFor("Клиент должен подписать договор в NaRa ID перед выдачей.")
        tap("Выдать клиенту")
        compose.waitUntil(15_000) { set("148KAR09")!!.str("status") == "issued" }
        assertEquals("ready", set("222SSS09")!!.str("status"))
        tap("Отменить запись")
        compose.waitUntil(15_000) { set("222SSS09")!!.str("status") == "stored" }
        compose.onAllNodes(hasText("Полный комплект · v2"))[1].performScrollTo().performClick()
        waitFor("Журнал операций")
        waitFor("Выдано: " + set("148KAR09")!!.str("issued_event_at"))
        compose.onNodeWithText("Принял: Асхат Бекенов").assertExists()
    }

    /** The tire home's storage part: posts, counters and today's payments by method; its intake button opens the form. */
    @Test fun tireHomeShowsStorageAndStartsAnIntake() {
        signIn()
        switchBranch("Шиномонтаж Сарыарка", 3)
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("ХРАНЕНИЕ ШИН"))
        waitFor("Пост живой очереди: свободен")
        waitFor("Наличные: 15000 ₸")
        compose.onNodeWithText("Принято сегодня: 15000 ₸").assertExists()
        compose.onAllNodes(hasText("1") and hasText("К выдаче")).assertCountEquals(1)
        tap("Принять на хранение")
        waitFor("Принять шины")
    }

    /** Robolectric renders no PDF page (its libcore lacks what PdfRenderer needs): here the renderer refuses the file as a device's does. */
    @Implements(android.graphics.pdf.PdfRenderer::class)
    class NoPdfRenderer {
        @Implementation fun __constructor__(input: android.os.ParcelFileDescriptor): Unit = throw java.io.IOException("no PDF renderer under Robolectric")
    }

    @Test @Config(shadows = [NoPdfRenderer::class]) fun contractOpensAsAPdfAndIsSavedWithItsClient() {
        openStorage()
        // The dialog's spinner is driven frame by frame here, so no frame of it runs on the download's thread.
        compose.mainClock.autoAdvance = false
        tap("Открыть договор ДХ-00001")
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText("Сохранить PDF")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(server.requests().any { "screen=tire-storage" in it && "export=contract" in it && "contract_id=1" in it })
        tap("Сохранить PDF")
        val saved = File(context.cacheDir, "saved-contract.pdf")
        val activity = shadowOf(compose.activity)
        compose.runOnIdle { activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved))) }
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText("PDF сохранён.")).fetchSemanticsNodes().isNotEmpty() }
        val text = org.apache.pdfbox.Loader.loadPDF(saved).use { org.apache.pdfbox.text.PDFTextStripper().getText(it) }
        assertTrue(text, "Марат Жумабаев" in text)
    }

    /** The phone's saved intake draft of this owner and point. */
    private fun saveDraft(location: String = "", photo: String = "") = NativeCache(context, NativeTireRules.storageScope("1:1", 3)).put("intake-draft", TireIntakeDraft(
        customerName = "Ержан Касымов", phone = "+77015550202", plate = "555ABC09", iin = "900101300456",
        identityDocumentNumber = "051234567", identityIssuedAt = "2020-01-10", identityExpiresAt = "2030-01-10",
        identityIssuedBy = "МВД РК", residenceAddress = "г. Караганда, ул. Бухар-Жырау, 20", identityConsent = true,
        makeId = "1", modelId = "1", vehicleTypeId = "1", brand = "Michelin", tireSizeId = "1", storagePrice = "20000", location = location, photoPath = photo))

    /** An intake the server refuses (the cell holds a set) keeps the form and the draft, and says why. */
    @Test fun refusedIntakeKeepsTheFormWithTheReason() {
        saveDraft("A-01", File(context.filesDir, "native-evidence/tire-kept.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024)) }.path)
        openStorage()
        tap("Приёмка")
        tap("Оформить приёмку")
        waitFor("Ячейка A-01 занята")
        compose.onNodeWithText("Принять шины").assertExists()
        assertEquals(null, set("555ABC09"))
    }

    @Test fun intakeWithAPhotoIsSentAndListed() {
        // The client and the set are in the phone's saved draft; the cell and the photo are taken on the form.
        saveDraft()
        openStorage()
        tap("Приёмка")
        type("Ячейка / место хранения", "B-07")
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("Сфотографировать комплект")
        compose.waitForIdle()
        val camera = shadowOf(compose.activity)
        val shot = camera.nextStartedActivityForResult.intent
        val uri = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(context.filesDir, "native-evidence/${uri.lastPathSegment}").writeBytes(ByteArray(2048) { it.toByte() })
        camera.receiveResult(shot, Activity.RESULT_OK, Intent())
        waitFor("Фото сохранено на телефоне")
        tap("Оформить приёмку")
        compose.waitUntil(15_000) { set("555ABC09") != null }
        val stored = set("555ABC09")!!
        assertEquals(listOf("stored", "B-07", "Camry", "205/55 R16", "2048", "pending_signature"),
            listOf("status", "storage_location", "model_text", "size_text", "photo_size", "contract_status").map(stored::str))
        waitFor("555ABC09")
    }
}

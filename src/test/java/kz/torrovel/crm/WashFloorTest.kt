/*
 * Covers further wash floor work end to end: editing, prepaying, paying and finishing washes,
 * giving orders to a company, reviewing an unknown car, the WhatsApp notice, offline starts, and
 * the request form's lookups by phone, plate, photo and voice. Tests arrange queue order 2
 * directly in the server's tables, drive the Compose screen, then poll the tables or the phone's
 * outbox for the effect. keepState copies five tables and empties releases before each test;
 * restoreState rebuilds them afterwards. Offline cases set server.unreachable inside try/finally,
 * then run WebSyncWorker by hand to send what the phone kept.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.assertIsNotEnabled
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

/** The wash floor's further jobs (wash card edit, prepay, company, review, WhatsApp, offline start) and the request form's lookup. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WashFloorTest : WorkspaceTest() {
    /**
     * Deep copies of queue, releases, clients, makes and models by name, taken before each test.
     */
    private val kept = mutableMapOf<String, JsonArray>()

    @Before fun keepState() {
        synchronized(server) {
            listOf("queue", "releases", "clients", "makes", "models").forEach { kept[it] = server.table(it).deepCopy() }
            // Releases stay empty during the test so no update offer covers the screen; the copy
            // above still restores them afterwards.
            server.table("releases").apply { while (size() > 0) remove(0) }
        }
    }

    @After fun restoreState() {
        // Each table is emptied in place and refilled from its copy, undoing rows the tests edited
        // or added.
        synchronized(server) { kept.forEach { (name, rows) -> server.table(name).apply { while (size() > 0) remove(0); addAll(rows) } } }
    }

    /**
     * first() throws NoSuchElementException when no row has the id, which fails the test at that
     * point.
     */
    private fun row(id: Long) = synchronized(server) { server.rows("queue").first { it.num("id") == id } }

    /**
     * Scrolls the node into view first, as the board and the form run past the screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openBays() {
        signIn()
        click("Посты и очередь")
        waitFor("Бокс 3")
    }

    /** Puts the waiting order 2 (777KZA01) into Бокс 2 as session 9. */
    private fun washing() = synchronized(server) {
        // Edits the live row object in the queue table, so the next load shows a wash running for
        // 30 minutes from the server's clock.
        row(2).apply {
            put("status", "washing"); put("bay_id", 2); put("session_id", 9); put("washer", "Ерлан Касымов")
            put("started_at", server.stamp()); put("estimated_end_at", server.now().plusMinutes(30).format(TIME)); put("estimated_minutes", 30)
        }
    }

    @Test fun theWashCardEditsTheServicesOfTheWash() {
        washing()
        openBays()
        waitFor("Мойщик: Ерлан Касымов")
        compose.onAllNodesWithText("Изменить регламент").onLast().performScrollTo().performClick()
        // Both buttons must be present before editing, which shows that the wash card has opened.
        waitFor("Редактировать")
        waitFor("Закрыть оплату")
        tap("Редактировать")
        tap("Воск")
        tap("Сохранить изменения")
        compose.waitUntil(15_000) { row(2).str("services").contains("Воск") }
        // Adding Воск must bring the stored amount to 3500 + 1000 + 2000 = 6500.
        assertEquals(3500L + 1000L + 2000L, row(2).num("amount"))
    }

    private fun pick(picker: String, option: String) {
        tap("$picker: Выберите")
        // Takes the last clickable node with the option text, the entry in the open menu rather
        // than a text of the same name on the page.
        compose.onAllNodes(hasText(option) and hasClickAction()).onLast().performClick()
    }

    @Test fun aPrepaymentOfTheWashInABayIsSaved() {
        washing()
        openBays()
        waitFor("Мойщик: Ерлан Касымов")
        compose.onAllNodesWithText("Предоплата").onLast().performScrollTo().performClick()
        waitFor("Сохранить предоплату")
        type("Сумма предоплаты ₸", "1000")
        tap("Сохранить предоплату")
        // Typed in tenge, stored in minor units: 1000 ₸ becomes 100_000, and a part payment leaves
        // payment_status partial.
        compose.waitUntil(15_000) { row(2).num("paid_minor") == 100_000L }
        assertEquals("partial", row(2).str("payment_status"))
    }

    @Test fun aCarWaitingOnTheParkingIsPaid() {
        // Order 2 is completed but unpaid, which lists it under the cars awaiting payment.
        synchronized(server) { row(2).apply { put("status", "completed"); put("session_id", 9); put("completed_at", server.stamp()); put("payment_status", "unpaid") } }
        openBays()
        waitFor("Ожидают оплату")
        tap("Оплата")
        tap("Способ оплаты: Наличные")
        compose.onAllNodes(hasText("Kaspi") and hasClickAction()).onLast().performClick()
        tap("Подтвердить оплату")
        compose.waitUntil(15_000) { row(2).str("payment_status") == "paid" }
        assertEquals("kaspi", row(2).str("payment_method"))
    }

    @Test fun aPartlyPrepaidCarIsPaidOnTheParkingInTwoPartsThatMakeItsRemainder() {
        synchronized(server) {
            // Amount 5000 ₸ is 500_000 minor; with 150_050 already paid the remainder is 349_950,
            // shown as 3499.50 ₸.
            row(2).apply { put("status", "completed"); put("session_id", 9); put("completed_at", server.stamp()); put("amount", 5000); put("paid_minor", 150_050); put("payment_status", "partial") }
        }
        openBays()
        waitFor("Ожидают оплату")
        tap("Оплата")
        waitFor("К оплате: 3499.50 ₸")
        tap("Способ оплаты: Наличные")
        // The split payment covers the remainder in two parts: 1000 in cash plus 2499,50 by Kaspi,
        // typed with a comma, makes 3499.50.
        compose.onAllNodes(hasText("Сложная оплата") and hasClickAction()).onLast().performClick()
        type("Наличные ₸", "1000")
        type("Kaspi ₸", "2499,50")
        tap("Подтвердить оплату")
        compose.waitUntil(15_000) { row(2).str("payment_status") == "paid" }
        // Paying the whole remainder brings paid_minor up to the full 500_000.
        assertEquals(500_000L, row(2).num("paid_minor"))
    }

    @Test fun aCompanyOrderIsFinishedFromItsBayToTheCompanysAccount() {
        washing()
        synchronized(server) { row(2).put("company_id", 1) }
        // Sums amount over company 1's rows still due, taken before and after, so the test shows
        // that exactly this order's amount was added.
        fun debt() = synchronized(server) { server.rows("queue").filter { it.num("company_id") == 1L && it.str("payment_status") == "company_due" }.sumOf { it.num("amount") } }
        val before = debt()
        openBays()
        waitFor("Мойщик: Ерлан Касымов")
        compose.onAllNodesWithText("Завершить").onLast().performScrollTo().performClick()
        tap("Завершить · на счёт компании")
        compose.waitUntil(15_000) { row(2).str("status") == "completed" }
        assertEquals("company_due", row(2).str("payment_status"))
        assertEquals(before + row(2).num("amount"), debt())
    }

    @Test fun aFullyPrepaidWashIsFinishedAsPaid() {
        washing()
        // Prepaid in full: paid_minor is the amount times 100.
        synchronized(server) { row(2).apply { put("paid_minor", num("amount") * 100); put("payment_status", "paid") } }
        openBays()
        waitFor("Мойщик: Ерлан Касымов")
        compose.onAllNodesWithText("Завершить").onLast().performScrollTo().performClick()
        tap("Завершить мойку")
        // Reads the states of the phone's outbox; use closes the outbox after each read.
        fun sent() = kz.torrovel.crm.data.WebOutbox(context).use { it.snapshot("1:1", 1).states.values.toList() }
        // Polled until something was queued and no entry is still pending; then exactly one
        // accepted entry is expected.
        compose.waitUntil(15_000) { sent().isNotEmpty() && "pending" !in sent() }
        assertEquals(listOf("accepted"), sent())
        assertEquals(listOf("completed", "paid"), listOf(row(2).str("status"), row(2).str("payment_status")))
    }

    @Test fun typingARequestShowsNoStorageMessage() {
        signIn()
        click("Новая заявка")
        waitFor("Госномер Казахстана")
        "555ABC01".forEach { type("Госномер Казахстана", it.toString()) }
        "Ержан".forEach { type("Имя клиента", it.toString()) }
        // Each character above is a separate type call, so the form sees one edit per key; idle is
        // awaited so any message from those edits is on screen before the check.
        compose.waitForIdle()
        compose.onNodeWithText("Не удалось сохранить черновик", substring = true).assertDoesNotExist()
    }

    @Test fun aQueuedOrderIsGivenToACompany() {
        openBays()
        waitFor("Закрепить за компанией")
        tap("Закрепить за компанией")
        pick("Компания", "ТОО «Логистик Плюс»")
        // The choice is checked on the server as company_id 1, then on the card's label.
        compose.waitUntil(15_000) { row(2).num("company_id") == 1L }
        waitFor("Компания: ТОО «Логистик Плюс»")
    }

    @Test fun aCarTheCatalogueLacksIsReviewedAndAdded() {
        // Order 2 gets no catalog make or model, only typed text, and a pending review, which puts
        // the review button on its card.
        synchronized(server) { row(2).apply { put("make_id", 0); put("model_id", 0); put("make_text", "Chery"); put("model_text", "Tiggo 7"); put("vehicle_review_status", "pending") } }
        openBays()
        waitFor("Проверить автомобиль")
        tap("Проверить автомобиль")
        waitFor("Добавить в глобальный каталог")
        click("Добавить в глобальный каталог")
        // Adding to the catalog creates the make in makes, and the order's make_id must point at
        // that new row.
        compose.waitUntil(15_000) { row(2).str("vehicle_review_status") == "catalog" }
        val make = synchronized(server) { server.rows("makes").first { it.str("name") == "Chery" } }
        assertEquals(make.num("id"), row(2).num("make_id"))
        // Once the review is done, the car can be started.
        waitFor("Заехать в бокс")
    }

    @Test fun anOnlineBookingIsToldItsTurnInWhatsApp() {
        // The row is marked as an online booking so that its card offers the WhatsApp notice.
        synchronized(server) { row(2).put("online_booking", true) }
        openBays()
        waitFor("WhatsApp после завершения мойки")
        tap("WhatsApp после завершения мойки")
        waitFor("Ваша очередь на автомойке подошла")
        click("Открыть WhatsApp")
        // The link opened is the intent Robolectric recorded as started; its host and path carry
        // the client's phone.
        val opened = org.robolectric.Shadows.shadowOf(compose.activity.application).nextStartedActivity
        assertEquals("wa.me", opened.data!!.host)
        assertEquals("/77027654321", opened.data!!.path)
    }

    @Test fun aWashStartedOfflineIsKeptOnThePhoneAndSentWhenTheServerIsBack() {
        openBays()
        waitFor("Заехать в бокс")
        // From here the app cannot reach the server; finally turns this off even when a step
        // fails, so later tests are not left offline.
        server.unreachable = true
        try {
            // Recreating the activity makes the app load again while the server cannot be reached.
            compose.activityRule.scenario.recreate()
            waitFor("Посты и очередь")
            click("Посты и очередь")
            waitFor("Нет связи с CRM")
            waitFor("Заехать в бокс")
            tap("Заехать в бокс")
            pick("Бокс", "Бокс 2")
            pick("Мойщик", "Ерлан Касымов")
            tap("Заехать")
            // The start is kept on the phone and the car stays on the board.
            waitFor("Изменения сохранены на телефоне")
            compose.onNodeWithText("777KZA01").assertExists()
        } finally {
            server.unreachable = false
        }
        // The sync worker is run directly once the server is back; it must succeed, and the bay it
        // sent is stored as bay_id 2.
        assertEquals(androidx.work.ListenableWorker.Result.success(),
            kotlinx.coroutines.runBlocking { androidx.work.testing.TestListenableWorkerBuilder<kz.torrovel.crm.data.WebSyncWorker>(context).build().doWork() })
        assertEquals(2L, row(2).num("bay_id"))
    }

    @Test fun theRequestFormFillsAKnownClientAndTheirCarFromThePhone() {
        signIn()
        click("Новая заявка")
        waitFor("Госномер Казахстана")
        // A known phone fills the client and their car: the plate field and the model picker.
        type("Телефон", "+77027654321")
        waitFor("Клиент найден: Алия Серикова")
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and hasText("777KZA01")).assertExists()
        compose.onNodeWithText("Модель: Tucson").assertExists()
    }

    /** Answers the activity the form started (the gallery, the speech recognizer) with data. */
    private fun answer(data: android.content.Intent) {
        // Robolectric shadow of the activity, used to find the intent last started for a result.
        val activity = org.robolectric.Shadows.shadowOf(compose.activity)
        // Returns RESULT_OK with the given data to that intent on the idle UI thread, as if the
        // started activity had answered.
        compose.runOnIdle { activity.receiveResult(activity.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, data) }
    }

    /**
     * Native graphics mode gives real bitmap pixels, so the JPEG below can be decoded and read on
     * the phone.
     */
    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun aGalleryPhotoIsReadOnThePhoneAndCompletedByTheServer() {
        val photo = java.io.File(context.cacheDir, "gallery.jpg")
        // A 1200 × 800 white picture with the plate drawn large in black, written as a JPEG into
        // the cache for the gallery pick.
        val image = java.awt.image.BufferedImage(1200, 800, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = java.awt.Color.WHITE; fillRect(0, 0, 1200, 800); color = java.awt.Color.BLACK
            font = java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 120); drawString("555 ABC 01", 150, 450); dispose()
        }
        javax.imageio.ImageIO.write(image, "jpg", photo)
        signIn()
        click("Новая заявка")
        waitFor("Распознать по фото")
        tap("Распознать по фото")
        click("Галерея")
        answer(android.content.Intent().setData(android.net.Uri.fromFile(photo)))
        // On-phone OCR of a full picture, then the upload: slower than a screen's load.
        compose.waitUntilAtLeastOneExists(hasText("Номер найден, марку и модель проверьте вручную."), 60_000)
        // The server must have been asked to complete the reading.
        assertEquals(true, server.requests().any { "intake-ai.php" in it })
        click("Применить")
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and hasText("555ABC01")).assertExists()
    }

    @Test fun aSpokenRequestIsReadAgainstTheCatalogue() {
        signIn()
        click("Новая заявка")
        waitFor("Голос")
        tap("Голос")
        // The recognizer's result list holds one phrase with make, model, plate, name and phone.
        answer(android.content.Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, arrayListOf("Toyota Camry 555 ABC 01 клиент Ержан телефон 8 701 555 00 11")))
        waitFor("Распознать")
        compose.onAllNodes(hasText("Распознать") and hasClickAction()).onLast().performClick()
        waitFor("Заполнить форму")
        click("Заполнить форму")
        waitFor("Модель: Camry")
        // The spoken 8 701 555 00 11 must end up in the phone field as +77015550011.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and hasText("+77015550011")).assertExists()
    }

    @Test fun theDemoTakesARequestAndStartsItsWashWithoutTheServer() {
        waitFor("Войти")
        click("Демо-режим без входа")
        waitFor("Новая заявка")
        // Request count before the demo form; it must not grow while the demo takes the order and
        // starts its wash.
        val asked = server.requests().size
        click("Новая заявка")
        waitFor("Госномер Казахстана")
        type("Телефон", "+77010000000")
        type("Имя клиента", "Гость")
        type("Госномер Казахстана", "555ABC01")
        pick("Марка", "Toyota")
        pick("Модель", "Camry")
        tap("Комплекс")
        compose.onNodeWithText("Создать заявку", substring = true).performScrollTo().performClick()
        waitFor("555ABC01")
        compose.onAllNodesWithText("Заехать в бокс").onLast().performScrollTo().performClick()
        pick("Бокс", "Бокс 2")
        pick("Мойщик", "Демо · мойщик 1")
        tap("Заехать")
        waitFor("Мойщик: Демо · мойщик 1")
        assertEquals(asked, server.requests().size)
    }

    @Test fun aPlateOfAnotherClientThanThePhoneTypedIsAConflictAndFillsNothing() {
        signIn()
        click("Новая заявка")
        waitFor("Госномер Казахстана")
        type("Телефон", "+77015550011")
        type("Госномер Казахстана", "777KZA01")
        // The typed plate belongs to a different client than the typed phone, so a conflict is
        // shown.
        waitFor("Госномер закреплён за другим клиентом: Алия Серикова")
        // Nothing is filled: no name field holds the other client's name, and the model picker
        // stays unset.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and hasText("Алия Серикова")).assertDoesNotExist()
        compose.onNodeWithText("Модель: Выберите").assertExists()
    }

    @Test fun theReviewNeedsMakeModelAndTypeToSaveAndWaitsInTheOutboxWhileOffline() {
        // model_text is empty, so only confirming the car as the client gave it is enabled.
        synchronized(server) { row(2).apply { put("make_id", 0); put("model_id", 0); put("make_text", "Chery"); put("model_text", ""); put("vehicle_review_status", "pending") } }
        openBays()
        waitFor("Проверить автомобиль")
        tap("Проверить автомобиль")
        waitFor("Подтвердить как указал клиент")
        compose.onNodeWithText("Добавить в глобальный каталог").assertIsNotEnabled()
        compose.onNodeWithText("Использовать только в этой заявке").assertIsNotEnabled()
        server.unreachable = true
        try {
            click("Подтвердить как указал клиент")
            // Offline, the decision waits in the outbox, its button stays disabled and the car
            // cannot be started yet.
            waitFor("Решение ожидает отправки")
            compose.onNodeWithText("Решение ожидает отправки").assertIsNotEnabled()
            compose.onNodeWithText("Заехать в бокс").assertDoesNotExist()
        } finally {
            server.unreachable = false
        }
        // The server never received the decision.
        assertEquals("pending", row(2).str("vehicle_review_status"))
    }

    @Test fun aWashStartedOfflineThatTheServerRefusesIsRejectedAndTheCarStaysWaiting() {
        openBays()
        waitFor("Заехать в бокс")
        server.unreachable = true
        try {
            tap("Заехать в бокс")
            pick("Бокс", "Бокс 2")
            pick("Мойщик", "Ерлан Касымов")
            tap("Заехать")
            waitFor("Изменения сохранены на телефоне")
            // Meanwhile the order is cancelled at the CRM.
            synchronized(server) { row(2).put("status", "cancelled") }
        } finally {
            server.unreachable = false
        }
        // Sync runs once the server is back; the cancelled order refuses the queued start.
        kotlinx.coroutines.runBlocking { androidx.work.testing.TestListenableWorkerBuilder<kz.torrovel.crm.data.WebSyncWorker>(context).build().doWork() }
        // The queued start ends as rejected in the outbox, and the order stays cancelled.
        assertEquals(listOf("rejected"), kz.torrovel.crm.data.WebOutbox(context).use { it.snapshot("1:1", 1).states.values.toList() })
        assertEquals("cancelled", row(2).str("status"))
        click("Меню")
        click("Сохранено на телефоне")
        // The phone's list of saved changes shows the refused one.
        waitFor("Не принято CRM")
    }
}

/*
 * Robolectric Compose tests of an order's finance screen and the branch payment rules, run against
 * the shared in-memory server. keepState deep-copies four tables before each test and empties
 * releases; restoreState puts the copies back in place afterwards, so tests can change seeded rows
 * freely. Most tests call washing to turn seed order 2 into an active wash, optionally tweak it,
 * and then reach the screen through openFinance. Offline cases switch the server's database off,
 * then on again in a finally block, and flush the phone's outbox. Some waits advance the Compose
 * main clock so the screen's periodic journal check gets to run.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import kz.torrovel.crm.data.NativeOutboxSync
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TIME
import standin.num
import standin.obj
import standin.put
import standin.str

/** Page.FINANCE ("Оплата и скидки"): an order's payments, discounts, completion, cancel and reversal, and the branch's rules. */
@RunWith(RobolectricTestRunner::class)
class FinanceTest : WorkspaceTest() {
    /**
     * Deep copies of each table taken before the test; restoreState refills the live arrays from
     * them.
     */
    private val kept = mutableMapOf<String, JsonArray>()

    @Before fun keepState() {
        synchronized(server) {
            listOf("queue", "releases", "finance_events", "finance_settings").forEach { kept[it] = server.table(it).deepCopy() }
            // Releases are emptied for the test's duration and refilled after it from the copy.
            server.table("releases").apply { while (size() > 0) remove(0) }
        }
    }

    @After fun restoreState() {
        // Empties and refills each array in place, so code that holds a reference to the table
        // sees the restored rows.
        synchronized(server) { kept.forEach { (name, rows) -> server.table(name).apply { while (size() > 0) remove(0); addAll(rows) } } }
    }

    /**
     * The server's live row, so changes made through it go straight into server state.
     */
    private fun order() = synchronized(server) { server.rows("queue").first { it.num("id") == 2L } }

    /** The seed's waiting wash №2 (3 500 ₸) put in Бокс 2; enrolled in the new payment scheme unless told otherwise. */
    private fun washing(enrolled: Boolean = true, company: Long = 0, change: JsonObject.() -> Unit = {}) = synchronized(server) {
        // The order's money fields are set only when enrolled; without them the screen shows the
        // old payment scheme. change runs last and can override any field, such as paid_minor.
        order().apply {
            put("status", "washing"); put("bay_id", 2); put("session_id", 9); put("washer", "Ерлан Касымов"); put("company_id", company)
            // Sets a start time of now and an estimated end 30 minutes after it on the server's
            // clock.
            put("started_at", server.stamp()); put("estimated_end_at", server.now().plusMinutes(30).format(TIME))
            if (enrolled) { put("finance_version", 1); put("gross_amount", 3500); add("discounts", JsonArray()) }
            change()
        }
    }

    /** Signs in and opens the order's finances from its bay's wash card. */
    private fun openFinance() {
        signIn()
        click("Посты и очередь")
        waitFor("Мойщик: Ерлан Касымов")
        // The last "Изменить регламент" button belongs to the card that now shows the wash.
        compose.onAllNodesWithText("Изменить регламент").onLast().performScrollTo().performClick()
        waitFor("Открыть финансы машины")
        click("Открыть финансы машины")
        waitFor("Заявка №2")
    }

    /** Waits for [text] while moving the screen's clock on, so its two-second look at the phone's journal runs. */
    private fun waitPolled(text: String) = compose.waitUntil(15_000) {
        // Moves the test clock 500 ms on each check so time-driven work on the screen gets to run.
        compose.mainClock.advanceTimeBy(500)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Takes the last clickable match, which is the dialog's or lower form's button when a caption
     * repeats.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performScrollTo().performClick()

    /**
     * The picker is found by substring because its caption includes the current choice; the option
     * is the last clickable match, the one in the opened menu.
     */
    private fun pick(picker: String, option: String) {
        compose.onNodeWithText(picker, substring = true).performScrollTo().performClick()
        compose.onAllNodes(hasText(option) and hasClickAction()).onLast().performClick()
    }

    /**
     * The last field with this label is the one in the dialog that just opened, not the form's own
     * "Причина".
     */
    private fun typeLast(label: String, value: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast().performTextInput(value)

    @Test fun theOrderLoadedOnceIsShownFromThePhoneWithoutAConnection() {
        // 1000 ₸ already paid out of 3500 leaves 2500 to show.
        washing { put("paid_minor", 100_000) }
        openFinance()
        waitFor("2500.00 ₸")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Мойщик: Ерлан Касымов")
        // With the database down, the screen can only show the amount saved on the phone during
        // the first load.
        server.setDatabaseDown(true)
        try {
            compose.onAllNodesWithText("Изменить регламент").onLast().performScrollTo().performClick()
            waitFor("Открыть финансы машины")
            click("Открыть финансы машины")
            waitFor("Показана сохранённая сумма")
            waitFor("2500.00 ₸")
        } finally {
            server.setDatabaseDown(false)
        }
    }

    @Test fun aPaymentPartIsAcceptedWithItsMethodAndComment() {
        washing()
        openFinance()
        // 1500 of 3500 gives paid_minor 150000, payment_status partial and 2000 ₸ left.
        type("Сумма этой части, ₸", "1500")
        pick("Способ: Наличные", "Kaspi")
        type("Комментарий — необязательно", "первая часть")
        tap("Принять оплату")
        compose.waitUntil(15_000) { order().num("paid_minor") == 150_000L }
        // The newest event is the one just recorded.
        val event = synchronized(server) { server.rows("finance_events").last() }
        assertEquals(listOf("kaspi", "первая часть"), listOf(event.str("method"), event.str("comment")))
        assertEquals("partial", order().str("payment_status"))
        waitFor("Подтверждено сервером")
        waitFor("2000.00 ₸")
    }

    @Test fun aDiscountOnTheWholeOrderLowersWhatIsLeft() {
        washing()
        openFinance()
        // 50 percent of the whole order, as the form starts.
        type("Причина", "постоянный клиент")
        tap("Сохранить")
        // Half of 3500 leaves an amount of 1750.
        compose.waitUntil(15_000) { order().num("amount") == 1750L }
        assertEquals("постоянный клиент", order().getAsJsonArray("discounts")[0].asJsonObject.str("reason"))
        waitFor("1750.00 ₸")
    }

    @Test fun aWashLinkedToACompanyIsCompletedToItsAccountWithoutTakingPayment() {
        // Links the wash to seeded company 1, so the screen offers completion to that company's
        // account in place of payment.
        washing(company = 1)
        openFinance()
        waitFor("Плательщик: ТОО «Логистик Плюс»")
        compose.onNodeWithText("Принять оплату").assertDoesNotExist()
        tap("Завершить на счёт компании")
        compose.waitUntil(15_000) { order().str("status") == "completed" }
        assertEquals("company_due", order().str("payment_status"))
        // Completing closes the screen.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Заявка №2").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aPaymentIsReversedWithItsReason() {
        washing { put("paid_minor", 100_000) }
        synchronized(server) {
            // A 1000 ₸ cash payment event that matches paid_minor, so there is a payment to
            // reverse.
            server.table("finance_events").add(obj("id" to 50, "queue_id" to 2, "kind" to "payment", "amount_minor" to 100_000, "method" to "cash",
                "comment" to "", "occurred_at" to server.stamp()))
        }
        openFinance()
        tap("Отменить оплату")
        typeLast("Причина", "ошибка кассира")
        compose.onAllNodes(hasText("Отменить платёж") and hasClickAction()).onLast().performClick()
        // The reversal returns paid_minor to 0 and is recorded as a reversal event carrying the
        // typed reason.
        compose.waitUntil(15_000) { order().num("paid_minor") == 0L }
        val reversal = synchronized(server) { server.rows("finance_events").last() }
        assertEquals(listOf("reversal", "ошибка кассира"), listOf(reversal.str("kind"), reversal.str("comment")))
    }

    @Test fun anOrderMovesToTheNewSchemeAndThenAWaitingOrderIsCancelled() {
        // Without the money fields the order runs on the old scheme until it is switched.
        washing(enrolled = false)
        openFinance()
        waitFor("Сейчас действует прежний порядок оплаты")
        // Sent back to the queue meanwhile: after the switch the reload shows it waiting, with its cancel.
        synchronized(server) { order().put("status", "waiting") }
        tap("Перейти на новый порядок оплаты")
        // The server sets finance_version once the order joins the new scheme.
        compose.waitUntil(15_000) { order().num("finance_version") > 0 }
        waitFor("Отмена доступна после возврата предоплаты")
        // Until the journal's next look, the switch still counts as waiting to be sent.
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeBy(500); compose.onAllNodesWithText("Изменение ожидает отправки", substring = true).fetchSemanticsNodes().isEmpty() }
        // The reason goes into the cancel dialog's field, and the server stores it as
        // cancel_reason.
        typeLast("Причина", "клиент уехал")
        tap("Отменить заявку")
        compose.waitUntil(15_000) { order().str("status") == "cancelled" }
        assertEquals("клиент уехал", order().str("cancel_reason"))
    }

    @Test fun theBranchRulesAreSavedFromTheMenu() {
        signIn()
        click("Оплата и скидки")
        waitFor("Правила этой мойки")
        pick("Начислять исполнителю", "От полной стоимости")
        tap("Сохранить")
        // Picking "От полной стоимости" is saved as salary_basis gross.
        compose.waitUntil(15_000) { synchronized(server) { server.rows("finance_settings").any { it.str("salary_basis") == "gross" } } }
    }

    // ---- the rules the jobs rest on ----

    @Test fun anOverpaidOrderShowsTheOverpaymentAndTakesNoPaymentOrDiscount() {
        // 4000 ₸ paid against 3500 is an overpayment of 500, so payment, discount and cancel are
        // all hidden.
        washing { put("paid_minor", 400_000) }
        openFinance()
        waitFor("Переплата")
        waitFor("500.00 ₸")
        compose.onNodeWithText("Принять оплату").assertDoesNotExist()
        compose.onNodeWithText("Скидка").assertDoesNotExist()
        compose.onNodeWithText("Отменить заявку").assertDoesNotExist()
        waitFor("Завершить мойку")
    }

    @Test fun aPartIsTakenInTiynWithACommaUpToWhatIsLeft() {
        washing()
        openFinance()
        fun button() = compose.onAllNodes(hasText("Принять оплату") and hasClickAction()).onLast()
        // Clears the field first so each value is typed on its own.
        fun amount(value: String) = compose.onNode(hasSetTextAction() and hasText("Сумма этой части, ₸")).apply { performTextClearance(); performTextInput(value) }
        // Three decimal places are refused; 3500,01 is one tiyn over what is left; 3500,00 is
        // allowed; 10,5 is sent as 1050 minor.
        amount("10,555")
        button().assertIsNotEnabled()
        amount("3500,01")
        button().assertIsNotEnabled()
        amount("3500,00")
        button().assertIsEnabled()
        amount("10,5")
        tap("Принять оплату")
        compose.waitUntil(15_000) { order().num("paid_minor") == 1_050L }
    }

    @Test fun aManagerSeesNoSchemeSwitchesAndARuleChangeTheOwnerKeepsIsRejected() {
        // A manager account sees the rules without the scheme switches, and the owner's rules
        // refuse its save.
        signInAs("manager", "manager123")
        waitFor("Отчёт за день")
        click("Оплата и скидки")
        waitFor("Правила этой мойки")
        compose.onNodeWithText("Включить новые оплаты и скидки").assertDoesNotExist()
        tap("Сохранить")
        waitFor("Правила начисления меняет владелец")
        // The rejected save leaves the button enabled so it can be tried again.
        compose.onNodeWithText("Сохранить").assertIsEnabled()
    }

    @Test fun aSaveMadeOfflineWaitsOnThePhoneAndIsAcceptedWhenSent() {
        washing()
        openFinance()
        // 500 ₸ taken offline should leave 3000 ₸ once the server accepts it.
        type("Сумма этой части, ₸", "500")
        server.setDatabaseDown(true)
        try {
            tap("Принять оплату")
            waitFor("Изменение ожидает отправки")
            // While a change waits to be sent, another payment cannot be taken.
            compose.onAllNodes(hasText("Принять оплату") and hasClickAction()).onLast().assertIsNotEnabled()
            // The screen's look at the journal, every two seconds, finds the part waiting.
            repeat(3) { compose.mainClock.advanceTimeBy(2_100); Thread.sleep(300) }
        } finally {
            server.setDatabaseDown(false)
        }
        // Sends the waiting change now that the database is back, rather than waiting for a
        // background sync.
        runBlocking { NativeOutboxSync.flush(context) }
        compose.waitUntil(15_000) { order().num("paid_minor") == 50_000L }
        // Accepted: the screen reloads what is left after the part.
        waitPolled("Подтверждено сервером")
        waitFor("3000.00 ₸")
    }

    @Test fun aDiscountOnAnOrderChangedMeanwhileIsRejectedWithTheServerReason() {
        washing()
        openFinance()
        // Bumping finance_version behind the screen's back makes the server refuse the discount
        // and leave the amount at 3500.
        synchronized(server) { order().put("finance_version", 5) }
        type("Причина", "акция")
        tap("Сохранить")
        waitFor("Заявка изменилась. Обновите экран")
        assertEquals(3500L, order().num("amount"))
    }
}

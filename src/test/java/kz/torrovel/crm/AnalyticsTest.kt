/*
 * Drives the analytics screens against the shared test server and checks what they show and send.
 * Each test seeds finished washes into the server's queue table under the server lock, signs in,
 * navigates by visible text and waits for the expected strings. The debt test then reads the same
 * row object back to see the server's update. Every seeded row is recorded in `added` and taken
 * out again after each test, so later tests see the seed data unchanged.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonObject
import java.text.NumberFormat
import java.time.LocalDateTime
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TIME
import standin.num
import standin.obj
import standin.str

/** The analytics page (period sums, open debts and their payment, the bay board) and the day report. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : WorkspaceTest() {
    /**
     * Rows this test put into the server's queue table; `removeWashes` takes exactly these back
     * out after each test.
     */
    private val added = mutableListOf<JsonObject>()

    /**
     * Formats like the app's money labels, with the Russian locale's digit grouping, so 1500
     * becomes "1", the grouping separator, "500", then " ₸"; building it this way avoids
     * hard-coding the separator character.
     */
    private fun tenge(n: Int) = NumberFormat.getNumberInstance(Locale("ru")).format(n) + " ₸"

    /** A wash of branch 1 finished ten minutes ago. */
    private fun finishedWash(id: Long, plate: String, amount: Int, paid: Boolean, washer: String = "", services: List<Long> = listOf(1)): JsonObject {
        val now = LocalDateTime.now()
        // paid_minor is kept in hundredths of the amount, so a paid 700 gives 70000, while an
        // unpaid wash has 0, status "unpaid" and an empty method.
        val row = obj("id" to id, "branch_id" to 1, "status" to "completed", "customer_id" to 0, "customer" to "Тест $id", "phone" to "",
            "plate" to plate, "make_text" to "Lada", "model_text" to "Vesta", "vehicle_type_id" to 1, "service_ids" to services,
            "services" to "Мойка", "amount" to amount, "paid_minor" to if (paid) amount * 100 else 0, "company_id" to 0,
            "payment_status" to if (paid) "paid" else "unpaid", "payment_method" to if (paid) "cash" else "", "bay_id" to 1, "washer" to washer,
            "started_at" to now.minusMinutes(40).format(TIME), "completed_at" to now.minusMinutes(10).format(TIME))
        // The table is changed under the server's lock, the same lock every other read and write
        // here takes while the app talks to the server.
        synchronized(server) { server.table("queue").add(row) }
        added += row
        return row
    }

    @After fun removeWashes() = synchronized(server) { added.forEach { server.table("queue").remove(it) } }

    private fun openAnalytics() {
        // The label occurs on more than one node, so the first match is clicked rather than using
        // a single-node finder that would fail.
        compose.onAllNodesWithText("Аналитика")[0].performClick()
        waitFor("Финансы тихой зоны")
    }

    @Test fun analyticsShowsThePeriodSumsAndTheOpenDebts() {
        finishedWash(90, "090AAA02", 900, paid = false)
        signIn()
        openAnalytics()
        waitFor("#90  090AAA02 · Тест 90")
        waitFor("900 ₸")
        // Today's expense from the seed.
        waitFor(tenge(1500))
        // Switching the period to a month; the period header must then start with the month label.
        click("Месяц")
        waitFor("Месяц · ")
    }

    @Test fun aDebtIsPaidThroughTheOutbox() {
        val row = finishedWash(91, "091AAA02", 700, paid = false)
        signIn()
        openAnalytics()
        waitFor("#91  091AAA02")
        // Opens the debt, picks a payment method from the dropdown and submits; the payment goes
        // out through the outbox, so success appears before the server has it.
        click("#91  091AAA02 · Тест 91")
        waitFor("Заявка №91")
        click("Способ: Выберите")
        click("Kaspi")
        click("Внести")
        waitFor("Сохранено")
        // Waits up to 15 s until no node mentions "#91", meaning the debt list has dropped the
        // paid wash; only then are the server-side fields checked.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("#91", substring = true)).fetchSemanticsNodes().isEmpty() }
        // `row` is the same object the server stores and updates, so reading it under the lock
        // shows what the payment request wrote: 700 × 100 = 70000 minor units.
        synchronized(server) {
            assertEquals("paid", row.str("payment_status"))
            assertEquals("kaspi", row.str("payment_method"))
            assertEquals(70000L, row.num("paid_minor"))
        }
    }

    @Test fun bayBoardShowsTheBaysAndBackReturns() {
        signIn()
        openAnalytics()
        click("Места боксов")
        waitFor("Шахматка боксов")
        waitFor("Бокс 3")
        click("‹ Аналитика")
        waitFor("Финансы тихой зоны")
    }

    @Test fun dayReportSumsTodaysWashesAndTheWasherPay() {
        finishedWash(92, "092AAA02", 1000, paid = true, washer = "Дамир Нуров", services = listOf(3))
        signIn()
        click("Отчёт за день")
        waitFor("Начисления исполнителям")
        waitFor("Дамир Нуров")
        // The washer's line for service 3: 1000 × 30% × 100% = 300 ₸.
        waitFor("Чернение шин · ${tenge(1000)} · 30% × 100% = 300 ₸")
        waitFor("Оплата: Наличные")
        compose.onNodeWithText("Неделя").performClick()
        // A week is the last seven days inclusive: from today minus 6 days through today.
        waitFor("${java.time.LocalDate.now().minusDays(6)} — ${java.time.LocalDate.now()}")
    }
}

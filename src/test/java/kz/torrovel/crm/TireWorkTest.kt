package kz.torrovel.crm

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ids
import standin.num
import standin.objs
import standin.str

/** The tire branch's work through MainActivity: overview, jobs, planner, storage and owner points. */
@RunWith(RobolectricTestRunner::class)
class TireWorkTest : WorkspaceTest() {
    private fun openTires() {
        signIn()
        switchBranch("Шиномонтаж Сарыарка", 3)
        waitFor("Обзор владельца")
    }

    /** Scrolls to a node with this text and clicks it (picker buttons, their options, form buttons). */
    private fun tap(text: String) { waitFor(text); compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }
    private fun fill(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)
    private fun job(plate: String) = synchronized(server) { server.rows("orders").firstOrNull { it.str("plate") == plate } }

    private fun booking(id: Long) = synchronized(server) { server.rows("tire_bookings").first { it.num("id") == id } }

    @Test fun overviewConfirmsAPendingBookingAndOpensAccruals() {
        val id = server.addTireBooking(3, LocalDate.now().atStartOfDay())
        openTires()
        waitFor("Заявки ждут подтверждения")
        waitFor("00:00 · По записи")
        compose.onAllNodesWithText("Подтвердить").onFirst().performClick()
        compose.waitUntil(15_000) { booking(id).str("status") == "confirmed" }
        click("Начислено мастерам")
        waitFor("Начисления по сотрудникам")
    }

    @Test fun newTireJobIsStartedAndCompletedWithPayment() {
        openTires()
        click("Обслужено авто")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Новая заявка") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Новая заявка")
        fill("Имя клиента", "Тимур Алиев")
        tap("Формат номера: Выберите"); tap("Казахстан - новый образец")
        fill("Госномер", "555 abc 02")
        tap("Марка: Выберите"); tap("Toyota")
        tap("Диаметр: Выберите"); tap("R16")
        tap("Балансировка")
        tap("Исполнитель услуги: Выберите сотрудника"); tap("Асхат Бекенов")
        waitFor("Итого: 5000 ₸")
        tap("Создать заявку")
        compose.waitUntil(15_000) { job("555ABC02") != null }
        assertEquals(listOf(5000L, 6L), job("555ABC02")!!.let { o -> listOf(o.num("total_amount"), o.objs("service_lines")[0].ids("employee_ids")[0]) })
        tap("Начать работу")
        compose.waitUntil(15_000) { job("555ABC02")!!.str("status") == "in_progress" }
        tap("Завершить")
        tap("Способ оплаты: Наличные"); tap("Kaspi")
        click("Принять оплату и завершить")
        compose.waitUntil(15_000) { job("555ABC02")!!.str("status") == "completed" }
        assertEquals("kaspi", job("555ABC02")!!.str("payment_method"))
    }
}

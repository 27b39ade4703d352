/*
 * Drives the tire branch's daily work through MainActivity, as the owner or the tire worker:
 * overview, jobs and payment, the planner and bookings, schedule step and points. Tables the tests
 * add to or edit are deep-copied when each test instance is created and written back after it. Job
 * and booking rows are read live from the server while holding its monitor, and the tests poll
 * them until the app's request has changed them.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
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
    /**
     * The copies are taken at construction, so each test restores the state it started with.
     */
    private val kept = synchronized(server) { listOf("orders", "tire_bookings", "branches", "business_units").associateWith { server.table(it).deepCopy() } }

    /** The jobs, bookings, points and units a test adds or edits are put back, so other tests see the seed's day. */
    @After fun dropAdded() = synchronized(server) { kept.forEach { (t, rows) -> server.table(t).apply { while (size() > 0) remove(0); addAll(rows) } }; Unit }

    private fun openTires() {
        signIn()
        switchBranch("Шиномонтаж Сарыарка", 3)
        waitFor("Обзор владельца")
    }

    /** Scrolls to a node with this text and clicks it (picker buttons, their options, form buttons). */
    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and isEnabled()).onFirst().performScrollTo().performClick()
    }
    /**
     * fill appends to the field's text; replace below overwrites it.
     */
    private fun fill(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)
    private fun replace(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)
    /**
     * Returns null while no job with the plate exists, which lets callers wait for it to appear.
     */
    private fun job(plate: String) = synchronized(server) { server.rows("orders").firstOrNull { it.str("plate") == plate } }

    /**
     * Throws if the booking id is unknown.
     */
    private fun booking(id: Long) = synchronized(server) { server.rows("tire_bookings").first { it.num("id") == id } }

    @Test fun overviewConfirmsAPendingBookingAndOpensAccruals() {
        // The booking starts at midnight today, hence the "00:00" label waited for below.
        val id = server.addTireBooking(3, LocalDate.now().atStartOfDay())
        openTires()
        waitFor("Заявки ждут подтверждения")
        waitFor("00:00 · По записи")
        // The overview is HOME's last item: brought into view whole, so its buttons can be pressed.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Обзор владельца"))
        compose.waitForIdle()
        tap("Подтвердить")
        // The confirm tap must change the booking's stored status.
        compose.waitUntil(15_000) { booking(id).str("status") == "confirmed" }
        click("Начислено мастерам")
        waitFor("Начисления по сотрудникам")
    }

    @Test fun newTireJobIsStartedAndCompletedWithPayment() {
        openTires()
        click("Обслужено авто")
        tap("Новая заявка")
        fill("Имя клиента", "Тимур Алиев")
        tap("Формат номера: Выберите"); tap("Казахстан - новый образец")
        // Typed with spaces and in lower case; the job is looked up below as "555ABC02".
        fill("Госномер", "555 abc 02")
        tap("Марка: Выберите"); tap("Toyota")
        tap("Диаметр: Выберите"); tap("R16")
        tap("Балансировка")
        tap("Исполнитель услуги: Выберите сотрудника"); tap("Асхат Бекенов")
        // The total must be shown before the request is created.
        waitFor("Итого: 5000 ₸")
        tap("Создать заявку")
        compose.waitUntil(15_000) { job("555ABC02") != null }
        // The job total and the first performer of the first service line: the chosen worker is
        // expected as employee 6.
        assertEquals(listOf(5000L, 6L), job("555ABC02")!!.let { o -> listOf(o.num("total_amount"), o.objs("service_lines")[0].ids("employee_ids")[0]) })
        tap("Начать работу")
        compose.waitUntil(15_000) { job("555ABC02")!!.str("status") == "in_progress" }
        tap("Завершить")
        // The payment picker starts on cash, and Kaspi is chosen instead.
        tap("Способ оплаты: Наличные"); tap("Kaspi")
        click("Принять оплату и завершить")
        compose.waitUntil(15_000) { job("555ABC02")!!.str("status") == "completed" }
        // The chosen method is stored as "kaspi".
        assertEquals("kaspi", job("555ABC02")!!.str("payment_method"))
    }

    @Test fun plannerConfirmsAnArrivalAndOpensItsWorkOrder() {
        // Tomorrow at 08:00, so the planner must be moved to "Завтра" before the booking shows.
        val id = server.addTireBooking(3, LocalDate.now().plusDays(1).atTime(8, 0), "Гүлім Сейсен")
        openTires()
        tap("Планер")
        waitFor("Планер на день")
        tap("Завтра")
        waitFor("Гүлім Сейсен")
        tap("Подтвердить")
        compose.waitUntil(15_000) { booking(id).str("status") == "confirmed" }
        tap("Клиент приехал")
        // Each planner step changes the stored status in turn, first to confirmed and then to
        // arrived.
        compose.waitUntil(15_000) { booking(id).str("status") == "arrived" }
        tap("Добавить заказ-наряд")
        waitFor("Имя клиента")
        // The work order opened from an arrived booking comes with its post preset to "Пост по
        // записи".
        waitFor("Пост: Пост по записи")
    }

    @Test fun homesPlannerOpensTheDayViewAfterTheOverviewOpenedTheOnlineList() {
        openTires()
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Обзор владельца"))
        // Waits for the scroll to settle before tapping.
        compose.waitForIdle()
        // The overview's "Создать запись" opens the planner's online bookings, which have no date and no create button.
        tap("Создать запись")
        waitFor("Обновить")
        // No create button proves that the online list, not the day view, is open.
        compose.onNodeWithText("Создать запись").assertDoesNotExist()
        click("Главная")
        waitFor("Обзор владельца")
        // Only the planner button inside the scrollable home list matches, not a same-named node
        // elsewhere.
        compose.onAllNodes(hasText("Планер") and hasAnyAncestor(hasScrollToIndexAction())).onFirst().performScrollTo().performClick()
        waitFor("Создать запись")
    }

    @Test fun bookingTimeFollowsTheStepOfThePointsSchedule() {
        val day = LocalDate.now().plusDays(3).toString()
        // Finds the booking by customer name, or returns null while it has not been created.
        fun booked() = synchronized(server) { server.rows("tire_bookings").firstOrNull { it.str("customer") == "Ерлан Нуров" } }
        openTires()
        tap("Планер")
        tap("Создать запись")
        // Three days ahead, in the ISO format that LocalDate.toString gives.
        replace("Дата, ГГГГ-ММ-ДД", day)
        replace("Время, ЧЧ:ММ", "09:30")
        fill("Телефон", "+77015550101")
        fill("Имя клиента", "Ерлан Нуров")
        fill("Госномер", "777ABC02")
        tap("Марка: Выберите марку"); tap("Toyota")
        tap("Модель: Выберите модель"); tap("Camry")
        tap("Создать время на посту")
        // With a 60-minute step, 09:30 is refused because it is not a whole step from the hour.
        waitFor("совпадать с шагом записи (60 минут)")
        // Leaves the booking form for the schedule settings; the form is reopened below without
        // filling it again.
        click("Назад"); click("Назад"); tap("Ещё")
        tap("Графики и онлайн-запись")
        tap("График работы всех точек")
        // Changes the step to 30 minutes, which 09:30 fits.
        tap("Шаг записи: 60 минут"); tap("30 минут")
        tap("Сохранить")
        waitFor("График сохранён")
        tap("Создать запись")
        // The form entries are expected to be still there, so this second attempt creates the
        // booking.
        tap("Создать время на посту")
        compose.waitUntil(15_000) { booked() != null }
        // The stored start includes seconds, for example "2025-01-01 09:30:00" for a date of that
        // form.
        assertEquals("$day 09:30:00", booked()!!.str("starts_at"))
    }

    @Test fun ownerAddsABusinessUnitAndSetsAPointsPhone() {
        // Compares the column's string with value.toString(), so the numeric id 3 is matched as
        // "3".
        fun stored(table: String, key: String, value: Any) = synchronized(server) { server.rows(table).firstOrNull { it.str(key) == value.toString() } }
        openTires()
        tap("Ещё")
        tap("Точки и направления")
        tap("Добавить направление")
        fill("Название", "Шиномонтаж Юг")
        fill("Код", "tires-south")
        tap("Сохранить")
        compose.waitUntil(15_000) { stored("business_units", "code", "tires-south") != null }
        // The new unit is found by its code, and its name must be the one typed.
        assertEquals("Шиномонтаж Юг", stored("business_units", "code", "tires-south")!!.str("name"))
        tap("Шиномонтаж Сарыарка")
        fill("Телефон", "+77172555000")
        tap("Сохранить")
        // The phone is saved on branch 3's row.
        compose.waitUntil(15_000) { stored("branches", "id", 3)!!.str("phone") == "+77172555000" }
        waitFor("Точка сохранена")
    }

    @Test fun aTireWorkerCompletesJobsUnpaidOrOnTheCompanysAccountAndCannotTakeTheirPayment() {
        // Inserts an in-progress tire job at branch 3 with one 9000 service line, returns its id,
        // and sets company_id as given.
        fun add(plate: String, company: Long) = synchronized(server) {
            server.nextId("orders").also {
                server.table("orders").add(standin.obj("id" to it, "kind" to "tire", "branch_id" to 3, "status" to "in_progress", "customer" to "Айгерим Оспан",
                    "plate" to plate, "company_id" to company, "total_amount" to 9000, "paid" to 0, "payment_method" to "", "created_at" to server.stamp(),
                    "service_lines" to listOf(standin.obj("service_id" to 1, "service_name" to "Шиномонтаж комплекта", "amount" to 9000, "performer_percent" to 40, "employee_ids" to listOf(6)))))
            }
        }
        // The id of the job with no company is kept for the final check; 808KZA02 gets company 0
        // and 809KZA02 company 1.
        val id = add("808KZA02", 0)
        add("809KZA02", 1)
        signInAs("tires", "tires123")
        waitFor("Обзор точки")
        tap("Шиномонтаж")
        // The company job, listed first, completes on the company's account without the payment right.
        waitFor("809KZA02 · Айгерим Оспан")
        tap("Завершить")
        click("Завершить на счёт компании")
        // The job shows as done on the company's account, with no payment taken.
        waitFor("Выполнено · На счёте компании")
        assertEquals("completed", job("809KZA02")!!.str("status"))
        waitFor("808KZA02 · Айгерим Оспан")
        tap("Завершить")
        // The worker lacks the payment right, so completing the private job offers only completion
        // without payment.
        waitFor("У вашей роли нет права принимать оплату")
        click("Завершить без оплаты")
        // Waits by id rather than by plate until the job is completed.
        compose.waitUntil(15_000) { synchronized(server) { server.rows("orders").first { it.num("id") == id }.str("status") } == "completed" }
        waitFor("Выполнено · Не оплачено")
        // No payment button may be left for this role.
        compose.onAllNodesWithText("Принять оплату").assertCountEquals(0)
    }
}

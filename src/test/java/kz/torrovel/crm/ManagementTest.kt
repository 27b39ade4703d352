/*
 * Robolectric Compose tests of a car wash's reports menu, run against the shared in-memory server.
 * keepState copies four tables, empties releases, clears every seeded washer and adds wash 80 as
 * the only finished wash. The tests then correct that wash, settle its washer's pay and read the
 * audit log, and restoreState puts the copied tables back afterwards.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TIME
import standin.num
import standin.obj
import standin.str

/** HOME's reports menu of a car wash: completed washes and their correction, payroll and its settlement, the audit log. */
@RunWith(RobolectricTestRunner::class)
class ManagementTest : WorkspaceTest() {
    private val kept = mutableMapOf<String, JsonArray>()

    @Before fun keepState() {
        synchronized(server) {
            listOf("queue", "releases", "payroll_settlements", "operations").forEach { kept[it] = server.table(it).deepCopy() }
            server.table("releases").apply { while (size() > 0) remove(0) }
            // Ерлан's only wash of the week: 3 000 ₸ finished ten minutes ago, paid in cash.
            server.rows("queue").forEach { it.addProperty("washer", "") }
            // Wash 80: 3000 ₸, paid 300000 minor in cash, completed ten minutes ago by the seeded
            // washer.
            server.table("queue").add(obj("id" to 80, "branch_id" to 1, "status" to "completed", "customer" to "Тест", "plate" to "080AAA02",
                "vehicle_type_id" to 1, "service_ids" to listOf(1), "services" to "Экспресс-мойка", "amount" to 3000, "paid_minor" to 300_000,
                "company_id" to 0, "payment_status" to "paid", "payment_method" to "cash", "washer" to "Ерлан Касымов",
                "completed_at" to server.now().minusMinutes(10).format(TIME)))
        }
    }

    @After fun restoreState() {
        synchronized(server) { kept.forEach { (name, rows) -> server.table(name).apply { while (size() > 0) remove(0); addAll(rows) } } }
    }

    /**
     * Reads the server's live row for wash 80, so the assertions see the app's saved changes.
     */
    private fun wash() = synchronized(server) { server.rows("queue").first { it.num("id") == 80L } }

    /**
     * Matches by substring and takes the last clickable match, which is the editor's entry for
     * that text.
     */
    private fun tapLast(text: String) = compose.onAllNodes(hasText(text, substring = true) and hasClickAction()).onLast().performClick()

    @Test fun aCompletedWashGetsAnotherServiceAndPerformer() {
        signIn()
        click("Завершённые мойки")
        waitFor("Мойка №80")
        // The newest wash comes first.
        compose.onAllNodes(hasText("Изменить заказ") and hasClickAction())[0].performClick()
        waitFor("Исполнители")
        tapLast("Воск")
        tapLast("Дамир Нуров")
        tapLast("Сохранить исправление")
        // Adding the extra service raises the wash from 3000 to 5000, so the 3000 already paid
        // makes the status partial.
        compose.waitUntil(15_000) { wash().num("amount") == 5000L }
        // Employees 3 and 4 are the original washer and the newly picked performer.
        assertEquals(listOf(3L, 4L), wash().getAsJsonArray("employee_ids").map { it.asLong }.sorted())
        assertEquals("partial", wash().str("payment_status"))
    }

    @Test fun anEmployeeIsSettledForThePeriodWithADeduction() {
        signIn()
        click("Расчёт зарплаты")
        waitFor("Ерлан Касымов")
        // 900 ₸ is the washer's accrual for wash 80.
        waitFor("900 ₸ начислено")
        // Ерлан's card comes first.
        compose.onAllNodes(hasText("Рассчитать") and hasClickAction())[0].performClick()
        compose.onAllNodes(hasSetTextAction() and hasText("Удержание")).onLast().performTextInput("100")
        compose.onAllNodes(hasSetTextAction() and hasText("Причина удержания")).onLast().performTextInput("опоздание")
        tapLast("Подтвердить")
        compose.waitUntil(15_000) { synchronized(server) { server.rows("payroll_settlements").isNotEmpty() } }
        val settled = synchronized(server) { server.rows("payroll_settlements").single() }
        // The 900 ₸ accrual less the 100 ₸ deduction is paid as 800, recorded with its reason for
        // employee 3.
        assertEquals(listOf("3", "800", "опоздание"), listOf(settled.str("employee_id"), settled.str("paid_amount"), settled.str("deduction_reason")))
        waitFor("Оплачено: 800 ₸")
    }

    @Test fun theAuditLogListsTheOperationsTheServerTook() {
        synchronized(server) {
            // The log shows screen and action joined with a dot, names the employee behind user_id
            // 2, and lists the fields other than action.
            server.table("operations").add(obj("operation_id" to "op-1", "screen" to "finance", "action" to "payment", "branch_id" to 1, "user_id" to 2,
                "at" to server.stamp(), "fields" to obj("action" to "payment", "queue_id" to "2", "amount" to "1500")))
        }
        signIn()
        click("Журнал действий")
        waitFor("finance · payment")
        waitFor("Сотрудник: Гульнара Ахметова")
        waitFor("queue_id: 2, amount: 1500")
    }
}

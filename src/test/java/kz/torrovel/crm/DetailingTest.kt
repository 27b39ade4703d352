/*
 * Exercises the detailing branch's screen: the orders list, order creation, the status flow new →
 * in_progress → ready → paid → issued, settings, service cards, materials and stock receipts.
 * Tests either put an order straight into the server's orders table with seedOrder before calling
 * openDetailing, or build one through the UI. Buttons are pressed through press, which waits for
 * an enabled node so a click lands only when the screen accepts it. Assertions read the server's
 * tables under the server lock through order and material, after an on-screen confirmation or a
 * poll of the row.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.obj
import standin.objs
import standin.str

/** The detailing branch's screen: the orders list, a new order, its way from new to issued, the settings,
 * a service card, a material and a stock receipt. */
@RunWith(RobolectricTestRunner::class)
class DetailingTest : WorkspaceTest() {
    private fun openDetailing() {
        signIn()
        // Branch 2 is the branch_id that seedOrder writes, so seeded orders appear on this screen.
        switchBranch("Детейлинг центр", 2)
        // The tab and HOME's menu button, once the branch's config has come.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Детейлинг").fetchSemanticsNodes().size >= 2 }
        compose.onAllNodesWithText("Детейлинг").onFirst().performClick()
        // The ＋ Заказ button shows that the orders screen is ready.
        waitFor("＋ Заказ")
    }

    /** An order of branch 2 put straight into the stand-in's state; returns its id. */
    private fun seedOrder(plate: String, status: String = "new"): Long = synchronized(server) {
        // The id also forms the order number: id 7 gives Д-7.
        val id = server.nextId("orders")
        // The single material line plans 150 of item 1; orderGoesFromNewThroughPaymentToIssued
        // expects exactly that amount written off stock.
        server.table("orders").add(obj("id" to id, "kind" to "detailing", "branch_id" to 2, "order_no" to "Д-$id", "status" to status,
            "customer" to "Тест Детейлинг", "plate" to plate, "service_ids" to listOf(1), "services" to "Полировка кузова",
            "worker_ids" to listOf(5), "total_amount" to 45000, "paid" to 0, "payment_status" to "unpaid",
            "materials" to listOf(obj("id" to 1, "item_id" to 1, "item_name" to "Полировальная паста", "unit_id" to 1, "planned_qty" to 150))))
        id
    }

    /** Clicks the first button with this text once it is enabled (the screen is not busy). */
    private fun press(text: String) {
        // isEnabled skips disabled copies of the button, and onFirst picks the first when several
        // match.
        val button = hasText(text) and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(button).onFirst().performClick()
    }

    /**
     * Re-reads the order row on each call, so polling it inside waitUntil sees status changes the
     * app posts.
     */
    private fun order(id: Long) = synchronized(server) { server.rows("orders").first { it.num("id") == id } }

    @Test fun ordersListShowsTheBranchOrders() {
        seedOrder("101DET02")
        openDetailing()
        // The list line joins the plate and the customer with " · ".
        waitFor("101DET02 · Тест Детейлинг")
        compose.onAllNodesWithText("Полировка кузова").onFirst().assertExists()
        // Worker 5 from the seeded row is shown by name.
        compose.onAllNodesWithText("Мастера: Марат Жумабаев").onFirst().assertExists()
    }

    @Test fun newOrderIsCreatedAndListed() {
        openDetailing()
        click("＋ Заказ")
        waitFor("Имя клиента")
        type("Имя клиента", "Серик Ахметов")
        // The plate is typed in lower case; the list and the row below expect 202DET02.
        type("Госномер", "202det02")
        click("Марка: Выберите")
        click("Toyota")
        click("Модель: Выберите")
        click("Camry")
        // Picking the ceramic service sets the total to its 120000 price, which the wait below
        // confirms before the order is created.
        click("Керамическое покрытие · 120000 ₸")
        click("Марат Жумабаев")
        waitFor("Итого для клиента: 120000 ₸")
        press("Создать заказ")
        waitFor("202DET02 · Серик Ахметов")
        // last() takes the newest orders row, the one this test created.
        val created = synchronized(server) { server.rows("orders").last() }
        assertEquals("202DET02", created.str("plate"))
        assertEquals(120000L, created.num("total_amount"))
        assertEquals("new", created.str("status"))
    }

    @Test fun orderGoesFromNewThroughPaymentToIssued() {
        val id = seedOrder("303DET02")
        // Stock of material 1 before the flow; the seeded order plans 150 of it.
        val stock = synchronized(server) { server.rows("detailing_materials").first { it.num("id") == 1L }.num("stock") }
        openDetailing()
        waitFor("303DET02 · Тест Детейлинг")
        // Each step waits for the next button and then checks the server row: new → in_progress →
        // ready.
        press("Начать работу")
        waitFor("Готово и списать материалы")
        assertEquals("in_progress", order(id).str("status"))
        press("Готово и списать материалы")
        waitFor("Оплатил полностью")
        assertEquals("ready", order(id).str("status"))
        press("Оплатил полностью")
        // Payment is awaited on the server row, not on the screen.
        compose.waitUntil(15_000) { order(id).str("payment_status") == "paid" }
        press("Выдать автомобиль")
        compose.waitUntil(15_000) { order(id).str("status") == "issued" }
        waitFor("Выдан")
        val after = synchronized(server) { server.rows("detailing_materials").first { it.num("id") == 1L }.num("stock") }
        // Stock drops by the planned 150 and by nothing else, e.g. 1000 becomes 850.
        assertEquals(stock - 150, after)
    }

    @Test fun settingsAreSaved() {
        openDetailing()
        click("Настройки")
        waitFor("Склад: Склад детейлинга")
        // The reservation checkbox is clicked only after the save button is enabled; clicking it
        // sets reservation_policy to none, which the poll below expects.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Сохранить настройки") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Резервировать материалы при создании заказа")
        press("Сохранить настройки")
        // A lambda, so each call re-reads the branch 2 settings row under the lock.
        val settings = { synchronized(server) { server.rows("detailing_settings").first { it.num("branch_id") == 2L } } }
        compose.waitUntil(15_000) { settings().str("reservation_policy") == "none" }
        // The save changes the policy and keeps warehouse 1.
        assertEquals(1L, settings().num("warehouse_id"))
    }

    /**
     * Returns null when no material has this name; callers assert non-null with !!.
     */
    private fun material(name: String) = synchronized(server) { server.rows("detailing_materials").firstOrNull { it.str("name") == name } }

    @Test fun serviceCardIsSavedWithItsMaterials() {
        openDetailing()
        click("Услуги")
        waitFor("Новая услуга и техкарта")
        type("Название услуги", "Химчистка салона")
        type("Цена для клиента, ₸", "30000")
        type("Сумма мастеру, ₸", "5000")
        // The material's field is labelled with its name and unit; 3 pieces of Микрофибра become
        // the card's only line, item 2 with qty 3.
        type("Микрофибра · шт", "3")
        press("Сохранить услугу")
        waitFor("Микрофибра 3 шт")
        val card = synchronized(server) { server.rows("detailing_services").first { it.str("name") == "Химчистка салона" } }
        assertEquals(30000L, card.num("price"))
        // A fixed sum for the master is saved as compensation_type fixed.
        assertEquals("fixed", card.str("compensation_type"))
        assertEquals(listOf(2L to 3L), card.objs("materials").map { it.num("item_id") to it.num("qty") })
    }

    @Test fun materialIsSaved() {
        openDetailing()
        click("Склад")
        waitFor("Записать материал")
        type("Название материала", "Воск")
        type("Артикул", "WX-01")
        click("Единица измерения: Выберите")
        click("шт")
        // The field starts at "0".
        compose.onNode(hasSetTextAction() and hasText("Минимальный остаток")).performTextReplacement("2")
        press("Записать материал")
        waitFor("Критический остаток · минимум 2")
        val saved = material("Воск")!!
        // All four values are compared as strings: unit 2 is the шт picked above, min_stock 2 as
        // typed, and stock starts at 0.
        assertEquals(listOf("WX-01", "2", "2", "0"), listOf(saved.str("sku"), saved.str("unit_id"), saved.str("min_stock"), saved.str("stock")))
    }

    @Test fun receiptRaisesTheStock() {
        // Stock is read before the screen opens, so the expected value is before + 10, e.g. 40
        // becomes 50.
        val before = material("Микрофибра")!!.num("stock")
        openDetailing()
        click("Склад")
        waitFor("Провести приход")
        click("Материал: Выберите")
        // The click action limits the match to the selectable option in the opened menu.
        compose.onNode(hasText("Микрофибра") and hasClickAction()).performClick()
        type("Количество", "10")
        type("Закупочная цена за единицу, ₸", "500")
        type("Накладная / поставщик", "Накладная 7")
        press("Провести приход")
        waitFor("Микрофибра · 10 шт · 500 ₸")
        waitFor("Доступно: ${before + 10} шт")
        assertEquals(before + 10, material("Микрофибра")!!.num("stock"))
        // The newest receipt row holds the invoice text typed above.
        val receipt = synchronized(server) { server.rows("detailing_receipts").last() }
        assertEquals("Накладная 7", receipt.str("reference"))
    }
}

/*
 * Drives the ERP screen of the production branch (id 4) through items, recipes, production, stock,
 * purchases, accounts, finance, payroll and sales analytics, and checks the server's tables after
 * each action. open signs in, switches branch and opens a section. press scrolls every scrollable
 * list to an enabled matching node and then clicks it. row and stock read, under the server lock,
 * the newest matching row or a quantity in warehouse 1. Quantities and balances are compared with
 * BigDecimal.compareTo, so scale does not matter: 3.50 equals 3.5.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.put
import standin.erpBalance
import standin.str

/** The production branch's ERP screen from MainActivity: items, recipes, production, stock, accounts, finance, sales. */
@RunWith(RobolectricTestRunner::class)
class ErpScreenTest : WorkspaceTest() {
    private fun open(title: String, loaded: String) {
        signIn()
        switchBranch("Производственный цех", 4)
        waitFor(title)
        // The first node with the section's title opens it, since the title can appear more than
        // once.
        compose.onAllNodesWithText(title).onFirst().performClick()
        waitFor(loaded)
    }

    /** Scrolls each list that holds an enabled node with this text to it, outer first, and clicks it (or only waits for it). */
    private fun press(text: String, sub: Boolean = false, last: Boolean = false, click: Boolean = true) {
        val node = hasText(text, substring = sub) and isEnabled()
        // runCatching skips lists that do not contain the node, where performScrollToNode throws.
        fun scroll() = compose.onAllNodes(hasScrollAction()).let { lists ->
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(node) } }
        }
        // Scrolling is retried on each poll, so a node in a list that is still filling is reached
        // once it arrives.
        compose.waitUntil(15_000) { scroll(); compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // last is used where a dialog repeats a label already present on the page.
        if (click) compose.onAllNodes(node).let { if (last) it.onLast() else it.onFirst() }.performClick()
    }

    /**
     * Clears the field before typing, for fields that start with a value.
     */
    private fun retype(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(value) }

    /**
     * last(match) returns the newest matching row and throws if none matches.
     */
    private fun row(table: String, match: (JsonObject) -> Boolean) = synchronized(server) { server.rows(table).last(match) }

    @Test fun itemIsCreatedWithTypeUnitAndBatches() {
        open("Номенклатура", "Мука пшеничная")
        press("Новая позиция")
        type("Название", "Сахар")
        press("Полуфабрикат")
        press("Единица: Выбрать")
        press("шт")
        press("Учёт по партиям")
        press("Сохранить")
        waitFor("Позиция «Сахар» сохранена")
        val item = row("erp_items") { it.str("name") == "Сахар" }
        // Type, unit and batch tracking are compared as strings; Полуфабрикат is stored as semi.
        assertEquals(listOf("semi", "шт", "true"), listOf(item.str("item_type"), item.str("unit"), item.str("track_batches")))
    }

    @Test fun recipeIsSavedWithItsLines() {
        open("Техкарты", "Пельмени")
        press("Новая техкарта")
        press("Изделие: Выбрать")
        press("Манты")
        type("Выход", "5")
        press("Добавить сырьё")
        press("Мука пшеничная")
        // The quantity is typed with a decimal comma and is expected back as 3.5 with a point.
        type("Количество, кг", "3,5")
        press("Сохранить")
        waitFor("Техкарта «Манты» сохранена")
        // The recipe for item 3, the product picked above, has flour, item 4, as its first line.
        val line = row("erp_recipes") { it.num("item_id") == 3L }.getAsJsonArray("lines")[0].asJsonObject
        assertEquals(listOf(4L, "3.5"), listOf(line.num("item_id"), line.str("quantity")))
    }

    /**
     * Quantity of an item in warehouse 1 as a BigDecimal; first throws if the item has no row
     * there.
     */
    private fun stock(item: Long) = synchronized(server) { server.rows("erp_stock").first { it.num("item_id") == item && it.num("warehouse_id") == 1L }.str("quantity").toBigDecimal() }

    @Test fun productionTakesTheRecipeFromStockAndShopStockIsSynced() {
        open("Производство", "Новый выпуск")
        // Dough stock before posting; 5 kg of Пельмени is expected to use 3 of item 1.
        val dough = stock(1)
        press("Техкарта: Выбрать")
        press("Пельмени")
        press("Склад: Выбрать")
        press("Основной склад")
        type("Количество", "5")
        press("Провести")
        try {
            waitFor("Выпуск «Пельмени» 5 кг проведён ПР-")
            // compareTo returns 0 when the values are equal at any scale.
            assertEquals(0, (dough - "3".toBigDecimal()).compareTo(stock(1)))
            press("Синхронизировать остатки с Shop")
            waitFor("Остатки отправлены в Shop · позиций:")
        } finally {
            // The output report's tests count the seeded documents only.
            synchronized(server) { server.rows("erp_productions").last().put("status", "cancelled") }
        }
    }

    @Test fun stockIsFilteredByTypeAndCounted() {
        open("Склад", "Мука пшеничная")
        press("Сырьё")
        // With Сырьё selected, Тесто дрожжевое is not listed.
        compose.onAllNodesWithText("Тесто дрожжевое").assertCountEquals(0)
        press("Инвентаризация")
        // sub matches the warehouse row by a part of its text.
        press("Основной склад ·", sub = true)
        // The counted quantity replaces the field's value; flour, item 4, is expected at exactly
        // 180 after posting.
        retype("Фактическое количество", "180")
        type("Причина", "Пересчёт мешков")
        press("Провести")
        waitFor("Остаток «Мука пшеничная» на складе «Основной склад»: 180 кг")
        assertEquals(0, "180".toBigDecimal().compareTo(stock(4)))
    }

    @Test fun purchaseWithANewItemIsReceivedAndPaid() {
        open("Склад", "Мука пшеничная")
        // Balance of the first account before the purchase; the payment is expected to lower it by
        // 10 × 120 = 1200.
        val cash = synchronized(server) { server.erpBalance(server.rows("erp_accounts").first()) }
        press("Новая закупка")
        type("Поставщик", "ИП Соль")
        press("Склад: Выбрать")
        press("Основной склад")
        press("Товар: Выбрать")
        press("Создать новый товар")
        type("Название товара", "Соль")
        press("Единица: Выбрать")
        press("кг")
        type("Количество товара", "10")
        type("Цена товара", "120")
        press("Создать и продолжить")
        press("Оприходовать")
        waitFor("Закупка оприходована на сумму 1200 ₸ ЗК-")
        // Only waits: the cancel button named by the newest purchase's document number shows that
        // the purchase is listed.
        press("Отменить " + row("erp_purchases") { true }.str("document_no"), click = false)
        press("Оплатить")
        // Picks the last Касса цеха option, the one in the payment dialog.
        press("Касса цеха ·", sub = true, last = true)
        press("Оплатить", last = true)
        waitFor("1200 ₸ со счёта «Касса цеха»")
        val purchase = row("erp_purchases") { it.str("supplier") == "ИП Соль" }
        // paid is normalised, so 1200.00 reads as 1200.
        assertEquals("1200", purchase.str("paid").toBigDecimal().stripTrailingZeros().toPlainString())
        assertEquals(0, (cash - "1200".toBigDecimal()).compareTo(synchronized(server) { server.erpBalance(server.rows("erp_accounts").first()) }))
    }

    @Test fun accountStatementShowsThePeriodsOperationsAndTheirDetail() {
        open("Счета и касса", "Kaspi Business")
        press("Kaspi Business")
        waitFor("Выписка по счёту")
        // Waits for the Упаковка operation without clicking, so the period's list has loaded
        // before it is counted.
        press("Упаковка", click = false)
        // The statement opens on the last operation's day: the day before's receipt stays out of the period.
        compose.onAllNodesWithText("Продажи Shop").assertCountEquals(0)
        press("Упаковка")
        waitFor("Операция по счету")
        waitFor("Плёнка и лотки")
    }

    /**
     * Balance of one account by id, computed by erpBalance.
     */
    private fun balance(id: Long) = synchronized(server) { server.erpBalance(server.rows("erp_accounts").first { it.num("id") == id }) }

    @Test fun moneyOperationMovesTheBalanceAndItsReversalUndoesIt() {
        open("Финансы", "Сотрудников в учёте")
        val before = balance(1)
        press("Приход денег")
        press("Касса цеха ·", sub = true, last = true)
        // The amount is typed with a space and a decimal comma; the operation record holds it as
        // 1250.50.
        type("Сумма", "1 250,50")
        type("Назначение", "Возврат аванса")
        press("Провести")
        waitFor("Приход ФО-")
        // The newest erp-actions operation carries the parsed amount in its fields.
        assertEquals("1250.50", row("operations") { it.str("screen") == "erp-actions" }.getAsJsonObject("fields").str("amount"))
        assertEquals(0, (before + "1250.50".toBigDecimal()).compareTo(balance(1)))
        // The cancel button is named after the newest finance operation's number; reversing it
        // brings account 1 back to before.
        press("Отменить " + row("erp_finance_ops") { true }.str("document_no"))
        type("Причина", "Ошибка суммы")
        press("Сторнировать")
        waitFor("отменён СТ-")
        assertEquals(0, before.compareTo(balance(1)))
    }

    @Test fun salaryIsAccruedAndPaidFromAnAccount() {
        open("Финансы", "Сотрудников в учёте")
        val before = balance(1)
        press("Начислить")
        type("Зарплата", "100000")
        // Obligatory payments start with a value, so they are retyped; 100000 salary plus 20000
        // gives the 120000 taken from the account.
        retype("Обязательные платежи", "20000")
        press("Сформировать")
        waitFor("Начислено ЗП-")
        press("Отменить " + row("erp_payroll_accruals") { true }.str("document_no"), click = false)
        press("Оплатить")
        press("Касса цеха ·", sub = true, last = true)
        press("Оплатить", last = true)
        waitFor("оплачена со счёта «Касса цеха»")
        assertEquals(0, (before - "120000".toBigDecimal()).compareTo(balance(1)))
    }

    @Test fun externalSalesAreSynced() {
        open("Аналитика продаж", "Аналитика продаж NaRa")
        press("Синхронизировать Shop + Academy")
        waitFor("Продажи магазинов синхронизированы:")
        // synced is compared as the string true on the newest external sales row.
        assertEquals("true", row("erp_external_sales") { true }.str("synced"))
    }

    @Test fun salesAreShownByPeriodAndOperation() {
        open("Аналитика продаж", "Внешние данные: магазинов")
        waitFor("Пельмени 1 кг")
        // The course sale lies outside the default period and appears only for Неделя.
        compose.onAllNodesWithText("Курс лепки пельменей").assertCountEquals(0)
        press("Неделя")
        waitFor("Курс лепки пельменей")
        press("Academy")
        // Once Academy is chosen, shop products leave the list and one operation remains.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Пельмени 1 кг").fetchSemanticsNodes().isEmpty() }
        waitFor("Страница 1 · 1 операций")
    }

    @Test fun openDraftIsKeptOnThePhoneAcrossARestart() {
        open("Финансы", "Сотрудников в учёте")
        press("Расход денег")
        waitFor("Денежная операция")
        // Recreating the activity restarts it; the open money operation draft must come back after
        // Финансы is reopened.
        compose.activityRule.scenario.recreate()
        waitFor("Финансы")
        compose.onAllNodesWithText("Финансы").onFirst().performClick()
        waitFor("Денежная операция")
    }

    @Test fun productionBeyondStockIsRefusedAndItsReversalReturnsTheStock() {
        open("Производство", "Новый выпуск")
        val dough = stock(1)
        press("Техкарта: Выбрать")
        press("Пельмени")
        press("Склад: Выбрать")
        press("Основной склад")
        type("Количество", "1000")
        press("Провести")
        // 1000 kg needs more dough than is in stock, so the posting is refused with an error
        // naming it.
        waitFor("Ошибка: Недостаточно «Тесто дрожжевое» на складе")
        retype("Количество", "1")
        press("Провести")
        waitFor("Выпуск «Пельмени» 1 кг проведён ПР-")
        // 1 kg of Пельмени uses 0.6 of item 1.
        assertEquals(0, (dough - "0.6".toBigDecimal()).compareTo(stock(1)))
        press("Отменить " + row("erp_productions") { true }.str("document_no"))
        type("Причина", "Ошибка выпуска")
        press("Сторнировать")
        waitFor("отменён СТ-")
        // The reversal returns the 0.6, leaving stock as at the start.
        assertEquals(0, dough.compareTo(stock(1)))
    }
}

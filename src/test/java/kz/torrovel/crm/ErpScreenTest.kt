package kz.torrovel.crm

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.put
import standin.str

/** The production branch's ERP screen from MainActivity: items, recipes, production, stock, accounts, finance, sales. */
@RunWith(RobolectricTestRunner::class)
class ErpScreenTest : WorkspaceTest() {
    private fun open(title: String, loaded: String) {
        signIn()
        switchBranch("Производственный цех", 4)
        waitFor(title)
        compose.onAllNodesWithText(title).onFirst().performClick()
        waitFor(loaded)
    }

    /** Scrolls a list that holds an enabled node with this text to it and clicks it. */
    private fun press(text: String) {
        val node = hasText(text) and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        val lists = compose.onAllNodes(hasScrollAction())
        lists.fetchSemanticsNodes().indices.reversed().firstOrNull { runCatching { lists[it].performScrollToNode(node) }.isSuccess }
        compose.onAllNodes(node).onFirst().performClick()
    }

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
        type("Количество, кг", "3,5")
        press("Сохранить")
        waitFor("Техкарта «Манты» сохранена")
        val line = row("erp_recipes") { it.num("item_id") == 3L }.getAsJsonArray("lines")[0].asJsonObject
        assertEquals(listOf(4L, "3.5"), listOf(line.num("item_id"), line.str("quantity")))
    }

    private fun stock(item: Long) = synchronized(server) { server.rows("erp_stock").first { it.num("item_id") == item && it.num("warehouse_id") == 1L }.str("quantity").toBigDecimal() }

    @Test fun productionTakesTheRecipeFromStockAndShopStockIsSynced() {
        open("Производство", "Новый выпуск")
        val dough = stock(1)
        press("Техкарта: Выбрать")
        press("Пельмени")
        press("Склад: Выбрать")
        press("Основной склад")
        type("Количество", "5")
        press("Провести")
        try {
            waitFor("Выпуск «Пельмени» 5 кг проведён ПР-")
            assertEquals(0, (dough - "3".toBigDecimal()).compareTo(stock(1)))
            press("Синхронизировать остатки с Shop")
            waitFor("Остатки отправлены в Shop · позиций:")
        } finally {
            // The output report's tests count the seeded documents only.
            synchronized(server) { server.rows("erp_productions").last().put("status", "cancelled") }
        }
    }
}

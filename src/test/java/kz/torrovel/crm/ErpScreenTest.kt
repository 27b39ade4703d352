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
}

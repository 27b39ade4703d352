package kz.torrovel.crm

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.str

/** The production branch's ERP pages opened from HOME: the production output report and its group save. */
@RunWith(RobolectricTestRunner::class)
class ErpTest : WorkspaceTest() {
    private fun openFromHome(title: String) {
        signIn()
        switchBranch("Производственный цех", 4)
        waitFor(title)
        click(title)
    }

    /** Scrolls the innermost list that holds a button with this text to it and clicks it. */
    private fun press(text: String) {
        val lists = compose.onAllNodes(hasScrollAction())
        lists.fetchSemanticsNodes().indices.reversed().firstOrNull { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun item(id: Long) = synchronized(server) { server.rows("erp_items").first { it.num("id") == id } }

    @Test fun productionReportShowsTheTotalsOfTheBranch() {
        openFromHome("Выпуск продукции")
        waitFor("Статистика выпуска")
        waitFor("Произведено теста")
        waitFor("Есть 1 товаров без раздела выпуска — 40 кг")
        compose.onAllNodesWithText("Пельмени").onFirst().assertExists()
    }

    @Test fun productGroupIsSavedForTheItem() = restoring(item(3)) {
        openFromHome("Выпуск продукции")
        waitFor("Произведено теста")
        press("Раздел")
        waitFor("Раздел выпуска")
        click("Изделия из теста")
        waitFor("Раздел «Манты» сохранён")
        assertEquals("finished", item(3).str("statistic_group"))
    }

    /** Runs [block], then puts the seeded row back as it was for the other tests. */
    private fun restoring(row: JsonObject, block: () -> Unit) {
        val before = synchronized(server) { row.deepCopy() }
        try { block() } finally { synchronized(server) { before.entrySet().forEach { row.add(it.key, it.value) } } }
    }
}

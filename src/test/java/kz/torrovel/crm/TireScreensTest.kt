/*
 * Opens the tire branch "Шиномонтаж Сарыарка" (branch 3) as the owner and checks its accrual and
 * tariff pages against the test server. The accruals tests compare per-performer totals and the
 * overview card. The tariff tests edit or add a tariff and read its price from the nested prices
 * object of the tire_services row.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kz.torrovel.crm.data.TireDashboard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.str

/** The tire branch's pages, opened from HOME and "Ещё" of "Шиномонтаж Сарыарка" as the owner. */
@RunWith(RobolectricTestRunner::class)
class TireScreensTest : WorkspaceTest() {
    /**
     * "Хранение шин" appearing shows that the tire branch's home has loaded after the switch.
     */
    private fun openTires() {
        signIn()
        switchBranch("Шиномонтаж Сарыарка", 3)
        waitFor("Хранение шин")
    }

    /**
     * Scrolls the field into view first, because the tariff form can be longer than the screen.
     */
    private fun replace(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /**
     * Throws if no tire service has the id.
     */
    private fun service(id: Long) = synchronized(server) { server.rows("tire_services").first { it.num("id") == id } }

    @Test fun accrualsShowEachPerformerAndFilterByOne() {
        openTires()
        click("Начисления")
        waitFor("Начисления по сотрудникам")
        // The total is expected to be 5500, made up of the 4750 and 750 rows below.
        waitFor("Начислено: 5500 ₸")
        compose.onNodeWithText("4750 ₸ · 1 заявок").assertExists()
        // Tapping a performer's row filters the page to that one performer.
        click("750 ₸ · 1 заявок")
        waitFor("Заявок: 1 · сотрудников: 1")
        // A job shared between two performers shows each performer's 50% share.
        compose.onNodeWithText("Совместная работа · доля 50%").assertExists()
    }

    @Test fun theOverviewsAccrualsCardShowsWhatTheAccrualsPageSums() {
        openTires()
        // The card is found by its test tag, and its text must equal the page total formatted by
        // TireDashboard.money.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("dashboard:Начислено мастерам") and hasText(TireDashboard.money("5500"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun tariffEditSavesMinutesAndPriceOfTheBranch() {
        openTires()
        click("Ещё")
        waitFor("Тарифы и услуги")
        click("Тарифы и услуги")
        // The list shows minutes and the performer's percent. Prices are set per rim size for a
        // set of four wheels.
        waitFor("20 мин · исполнителю 30%")
        compose.onNodeWithText("Цена за комплект из 4 колёс", substring = true).assertExists()
        click("Балансировка")
        replace("Минуты", "25")
        replace("R16, ₸", "5500")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFor("25 мин · исполнителю 30%")
        // Prices are nested by the key "3" (the branch) and then by rim size "16", so the R16
        // field lands there.
        assertEquals(5500L, service(2).getAsJsonObject("prices").getAsJsonObject("3").num("16"))
    }

    @Test fun newTariffIsAddedToTheList() {
        openTires()
        click("Ещё")
        waitFor("Тарифы и услуги")
        click("Тарифы и услуги")
        waitFor("Балансировка")
        click("Новый тариф")
        replace("Работа", "Правка дисков")
        replace("R15, ₸", "7000")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // Only the name and the R15 price are filled, so the 30 minutes and 40% shown come from
        // the new tariff form itself.
        waitFor("30 мин · исполнителю 40%")
        val added = synchronized(server) { server.rows("tire_services").first { it.str("name") == "Правка дисков" } }
        // The new row is found by its name, and its R15 price sits under the same branch key "3".
        assertEquals(7000L, added.getAsJsonObject("prices").getAsJsonObject("3").num("15"))
    }

    @Test fun moreMenuOpensAccrualsAndSettings() {
        openTires()
        click("Ещё")
        waitFor("Начисления мастерам")
        click("Начисления мастерам")
        waitFor("Начисления по сотрудникам")
        // Back to the "Ещё" list, which also offers the company settings.
        click("← Назад")
        click("Настройки компании")
        // "Оформление" shows that the company settings page has opened.
        waitFor("Оформление")
    }
}

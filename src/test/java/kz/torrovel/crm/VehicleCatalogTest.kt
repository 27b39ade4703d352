package kz.torrovel.crm

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vehicle catalog's make picker and refresh button, opened from HOME as the owner. */
@RunWith(RobolectricTestRunner::class)
class VehicleCatalogTest : WorkspaceTest() {
    @Test fun makePickerAndRefreshReloadTheCatalogOfThatMake() {
        fun loads() = server.requests().count { "screen=vehicles" in it && "make_id=1" in it }
        val before = loads()
        signIn()
        compose.onAllNodesWithText("Автомобили")[0].performClick()
        waitFor("Hyundai")
        click("Марка: Все марки")
        compose.onNode(hasText("Toyota") and hasAnyAncestor(isPopup())).performClick()
        waitFor("Toyota Camry")
        compose.waitUntil(15_000) { loads() == before + 1 }
        // Pressed through its click action: a touch may meet the closing dropdown's window.
        waitFor("Обновить")
        compose.onNodeWithText("Обновить").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { loads() == before + 2 }
    }
}

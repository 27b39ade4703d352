package kz.torrovel.crm

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.num
import standin.str

/** The tire branch's work through MainActivity: overview, jobs, planner, storage and owner points. */
@RunWith(RobolectricTestRunner::class)
class TireWorkTest : WorkspaceTest() {
    private fun openTires() {
        signIn()
        switchBranch("Шиномонтаж Сарыарка", 3)
        waitFor("Обзор владельца")
    }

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
}

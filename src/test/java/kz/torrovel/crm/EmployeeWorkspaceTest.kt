/*
 * Checks a performer's HOME: which jobs count towards today's share and how the share is computed
 * for a tire worker, a washer and a detailer, and that the owner has no such panel. Tests add
 * queue or orders rows dated today, taken from the server's stamp, and restore the tables in
 * finally. The last test drives WorkspaceConnectionCollector directly with state holders. It
 * checks that an ONLINE status reloads data only after the offline flag was set.
 */
package kz.torrovel.crm

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.ApiFactory
import kz.torrovel.crm.data.ConnectionStatus
import kz.torrovel.crm.data.LoginRequest
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.ui.WorkspaceConnectionCollector
import kz.torrovel.crm.ui.employeeMoney
import kz.torrovel.crm.ui.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.obj
import standin.str

/** A performer's HOME: today's earnings and job count, the jobs done today and those in work. */
@RunWith(RobolectricTestRunner::class)
class EmployeeWorkspaceTest : WorkspaceTest() {
    @Test fun tireWorkerSeesTodaysShareOfTheSharedJob() {
        signInAs("tires", "tires123")
        waitFor("Мои работы")
        waitFor("321BBB02 · Шиномонтаж комплекта, Балансировка")
        // 40% of 10 000 alone, and 30% of 5 000 shared with a second worker.
        compose.onNodeWithText(employeeMoney("4750")).assertExists()
        // The share line shows 4000 + 1500 / 2 = 4750, the same sum as the day's total above.
        compose.onNodeWithText("Моя доля: " + employeeMoney("4750")).assertExists()
    }

    @Test fun washerEarnsTheirPercentOfTodaysWashesOnly() {
        // The first ten characters of the stamp are its date, so the rows below fall on today.
        val today = synchronized(server) { server.stamp().take(10) }
        // Two rows for Ерлан Касымов, one completed for 5000 and one still washing for 3000, and
        // one completed row for Дамир Нуров.
        val rows = listOf(
            obj("id" to 9101, "branch_id" to 1, "status" to "completed", "plate" to "910AAA02", "services" to "Воск", "amount" to 5000, "washer" to "Ерлан Касымов", "completed_at" to "$today 09:00:00"),
            obj("id" to 9102, "branch_id" to 1, "status" to "washing", "plate" to "910BBB02", "services" to "Экспресс-мойка", "amount" to 3000, "washer" to "Ерлан Касымов", "started_at" to "$today 10:00:00"),
            obj("id" to 9103, "branch_id" to 1, "status" to "completed", "plate" to "910CCC02", "services" to "Воск", "amount" to 9000, "washer" to "Дамир Нуров", "completed_at" to "$today 09:30:00"),
        )
        synchronized(server) { rows.forEach(server.table("queue")::add) }
        try {
            signInAs("washer", "washer123")
            waitFor("910BBB02 · Экспресс-мойка")
            compose.onNodeWithText("Моется · 10:00").assertExists()
            // 1500 comes from the completed 5000 wash alone; the washing 3000 row and the other
            // washer's 9000 row are not counted.
            compose.onNodeWithText("Моя доля: " + employeeMoney("1500")).assertExists()
            // Another washer's job is not listed.
            compose.onNodeWithText("910CCC02 · Воск").assertDoesNotExist()
        } finally {
            // remove takes out each added object by equality, leaving the other queue rows.
            synchronized(server) { rows.forEach(server.table("queue")::remove) }
        }
    }

    @Test fun detailerEarnsTheServiceCardsPayOfTodaysIssuedOrders() {
        val today = synchronized(server) { server.stamp().take(10) }
        // Builds an issued detailing order of branch 2, completed today at 11:00, for the given
        // service and crew.
        fun order(id: Int, plate: String, service: Int, name: String, crew: List<Int>) = obj("id" to id, "kind" to "detailing", "branch_id" to 2,
            "status" to "issued", "plate" to plate, "service_ids" to listOf(service), "services" to name, "worker_ids" to crew, "completed_at" to "$today 11:00:00")
        // His orders alone: the detailing orders other tests made are put aside meanwhile.
        val kept = synchronized(server) { server.table("orders").deepCopy().also { server.table("orders").removeAll { it.asJsonObject.str("kind") == "detailing" }
            // Order 9201 is ceramic for workers 5 and 2; order 9202 is polish for worker 5 alone.
            server.table("orders").add(order(9201, "920AAA02", 2, "Керамическое покрытие", listOf(5, 2)))
            server.table("orders").add(order(9202, "921AAA02", 1, "Полировка кузова", listOf(5))) } }
        try {
            signInAs("detailer", "detailer123")
            waitFor("921AAA02 · Полировка кузова")
            // The ceramic card pays a fixed 30 000, shared by a crew of two; the polish card pays 30% of its 45 000.
            compose.onNodeWithText("Моя доля: " + employeeMoney("15000")).assertExists()
            // 13500 is 30% of 45000 for the polish done alone.
            compose.onNodeWithText("Моя доля: " + employeeMoney("13500")).assertExists()
            // 15000 + 13500 = 28500 is the day's total.
            compose.onNodeWithText(employeeMoney("28500")).assertExists()
            // Two issued jobs counted for today.
            compose.onNodeWithText("2").assertExists()
        } finally {
            synchronized(server) { server.table("orders").apply { while (size() > 0) remove(0); addAll(kept) } }
        }
    }

    @Test fun ownerHomeHasNoPerformerWorkspace() {
        signIn()
        // The owner's HOME has no Мои работы panel.
        compose.onNodeWithText("Мои работы").assertDoesNotExist()
    }

    @Test fun connectionBackReloadsOnlyAfterWorkingOffline() = runBlocking {
        // Logs in as the tires user; the access token authorises the collector's reload.
        val session = ApiFactory.create().login(LoginRequest("torrovel", "tires", "tires123"))
        val data = mutableStateOf<JsonObject?>(null)
        val offline = mutableStateOf(false)
        val connection = mutableStateOf(ConnectionStatus.CHECKING)
        // The collector shares these state holders with the test, which reads data, offline and
        // connection after each emit.
        val collector = WorkspaceConnectionCollector(connection, offline, Mutex(), ApiFactory.create(), "Bearer ${session.tokens!!.accessToken}",
            mutableLongStateOf(3), data, NativeCache(context, "employee-test"), mutableStateOf(false), mutableStateOf(""))
        // ONLINE while not offline leaves data null: nothing is reloaded.
        collector.emit(ConnectionStatus.ONLINE)
        assertNull(data.value)
        // With the offline flag set, the same ONLINE status loads the workspace, clears the flag
        // and records ONLINE.
        offline.value = true
        collector.emit(ConnectionStatus.ONLINE)
        // The tires user's earnings report one job today.
        assertEquals("1", text(data.value!!.getAsJsonObject("earnings"), "today_jobs"))
        assertFalse(offline.value)
        assertEquals(ConnectionStatus.ONLINE, connection.value)
    }
}

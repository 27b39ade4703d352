package kz.torrovel.crm

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import kz.torrovel.crm.data.NativeCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The shell by the user's rights, a session the server ends, and the connection coming back. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceAccessTest : WorkspaceTest() {
    @Test fun washerReachesTheBoardAndANewRequestButNoSettings() {
        signInAs("washer", "washer123")
        waitFor("Новая заявка")
        compose.onNodeWithText("Отчёт за день").assertDoesNotExist()
        click("Посты и очередь")
        waitFor("Бокс 1")
        click("Меню")
        waitFor("Сохранено на телефоне")
        listOf("Боксы и посты", "Методы оплаты", "Сотрудники").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun sessionEndedByTheServerLeavesForSignIn() {
        fun reloads() = server.requests().count { "notifications.php" in it }
        val before = reloads()
        signIn()
        // The startup's reload and the one on going online, after which nothing reloads by itself.
        compose.waitUntil(15_000) { reloads() >= before + 2 }
        server.revokeSessions()
        waitFor("Обновить")
        click("Обновить")
        waitFor("Вход в компанию")
    }

    /** Runs the monitor's timers (they wait on the compose clock here) until the condition holds. */
    private fun advanceUntil(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(1_000); condition() }

    @Test fun returningConnectionSendsWhatWasSavedOnThePhone() {
        // Robolectric's default network has neither capability, so the monitor would never try the server.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        signIn()
        waitFor("Онлайн")
        server.setDatabaseDown(true)
        try {
            // A request the CRM turns down, so the stand-in's queue stays as it was.
            NativeCache(context, "1:1:1").saveOperation("1:1", 1, "add_queue", "Заявка · 555ABC01", "create:555ABC01:kz",
                listOf("customer_name" to "Тест", "no_phone" to "1", "plate_kind" to "kz", "plate_number" to "555ABC01", "vehicle_type_id" to "1"))
            advanceUntil { compose.onAllNodes(hasText("Проверяем связь")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            server.setDatabaseDown(false)
        }
        advanceUntil { server.requests().any { "web-sync.php" in it } }
        waitFor("Онлайн")
    }
}

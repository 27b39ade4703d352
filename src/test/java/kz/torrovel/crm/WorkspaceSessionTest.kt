/*
 * Drives session flows through MainActivity against TestServer: switching organization, signing
 * out while operations are still stored on the phone, silently refreshing an expired access token,
 * binding push, and the update check. Each test signs in through the inherited helpers, and the
 * base class clears the stored session after every test.
 */
package kz.torrovel.crm

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.SessionStore
import kz.torrovel.crm.sync.CrmPush
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkspaceSessionTest : WorkspaceTest() {
    /**
     * Returns the access token of the session stored on the device, or null when none is stored;
     * the tests compare it before and after a refresh.
     */
    private fun token() = runBlocking { SessionStore(context).restoreSession()?.tokens?.accessToken }

    @Test fun switchingOrganizationOpensItsWorkspace() {
        waitFor("Войти")
        type("Телефон или e-mail", "aidar@nara.kz")
        type("Пароль", "nara123")
        click("Войти")
        // This e-mail login goes through a company chooser instead of opening a workspace
        // directly.
        waitFor("Выберите компанию")
        click("Torrovel")
        waitFor("Мойка на Абая")
        compose.onNodeWithContentDescription("Профиль").performClick()
        waitFor("Сменить компанию")
        // The switch is made from the profile sheet, and the new organization's branch name proves
        // its workspace loaded.
        click("Аква Лайн")
        waitFor("Аква Лайн — Центр")
    }

    @Test fun signOutConfirmCountsUnsentOperations() {
        // Waits for a queue row that was never sent, so it stays on the phone.
        NativeCache(context, "1:1:1").saveOperation("1:1", 1, "start_wash", "Заезд · 777KZA01", "queue:2",
            listOf("queue_ref" to "0".repeat(32), "bay_id" to "1"))
        signIn()
        click("Меню")
        click("Выйти")
        // The confirmation counts the one operation saved above.
        waitFor("На телефоне есть 1 операция.")
        // Choosing Остаться keeps the session, so the same count shows again on the next try.
        click("Остаться")
        click("Выйти")
        waitFor("На телефоне есть 1 операция.")
        // Both the menu item and the dialog's button read "Выйти", so the last matching node is
        // clicked.
        compose.onAllNodesWithText("Выйти").onLast().performClick()
        waitFor("Вход в компанию")
    }

    @Test fun expiredTokenIsRefreshedSilently() {
        signIn()
        waitFor("Ожидают")
        val first = token()
        // From here the server rejects the current access token, so the next reload must go
        // through refresh.php.
        server.expireAccessTokens()
        waitFor("Обновить")
        click("Обновить")
        compose.waitUntil(15_000) { server.requests().any { "refresh.php" in it } && token() != first }
        // dashboard.php must be requested again after refresh.php, which shows the failed load was
        // retried with the new token.
        compose.waitUntil(15_000) { server.requests().dropWhile { "refresh.php" !in it }.any { "dashboard.php" in it } }
        assertNotEquals(first, token())
        waitFor("Мойка на Абая")
    }

    @Test fun pushIsBoundForTheSessionAndOnNotificationPermission() {
        // The status is reset so that the message the test waits for must be written again by this
        // sign-in.
        CrmPush.status.value = "—"
        signIn()
        click("Меню")
        waitFor("Push требует сервисы Google Play")
        // The status is reset again, so the same text can now only come from the permission
        // callback below.
        CrmPush.status.value = "—"
        compose.runOnUiThread {
            // This simulates the user granting notification permission through the activity's own
            // callback.
            compose.activity.onRequestPermissionsResult(2301, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Push требует сервисы Google Play")
    }

    @Test fun updateCheckOffersOnlyANewerRelease() {
        signIn()
        // The returned id is used in finally to remove the release, so later tests see only the
        // seeded one.
        val id = server.publishRelease(101, "1.0.1")
        try {
            // An automatic check made during sign-in found nothing newer and put the next one off: forget it and come back
            // to the foreground. The automatic check runs after three seconds there; "Позже" defers the release.
            context.getSharedPreferences("nara_app_updates", 0).edit().clear().commit()
            // Moving to STARTED and then RESUMED simulates the app returning to the foreground.
            compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) }
            // Both the main looper and the compose clock are moved four seconds ahead, past the
            // three-second delay.
            compose.mainClock.advanceTimeBy(4_000)
            waitFor("Доступно обновление")
            waitFor("1.0.1")
            click("Позже")
            click("Меню")
            // The manual check offers the release again even though "Позже" deferred it.
            click("Проверить обновления")
            waitFor("Доступно обновление")
            click("Позже")
        } finally {
            server.dropRelease(id)
        }
        // The seeded release is the installed version.
        click("Проверить обновления")
        // With the extra release gone, the check finds nothing newer than the installed version.
        waitFor("У вас последняя доступная версия.")
    }
}

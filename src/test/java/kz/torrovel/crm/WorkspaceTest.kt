package kz.torrovel.crm

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kz.torrovel.crm.data.SessionStore
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.annotation.Config

/** The app through MainActivity against the stand-in server, signed in as the owner of Torrovel Auto. */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "ru-w480dp-h1600dp")
abstract class WorkspaceTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    val server get() = TestServer.server
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun signOut() = runBlocking { SessionStore(context).clearSession(); Unit }

    fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 15_000)

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    /** Picks a branch in the header and waits for its own config, after which its tabs and HOME's menu stay put. */
    fun switchBranch(name: String, id: Long) {
        compose.onNodeWithContentDescription("Выбрать точку").performClick()
        waitFor("Выберите точку")
        fun configs() = server.requests().count { "app-config.php" in it && "branch_id=$id" in it }
        val before = configs()
        click(name)
        compose.waitUntil(15_000) { configs() > before }
    }

    /** Signs in to Torrovel Auto with the organization's own login. */
    fun signInAs(login: String, password: String) {
        waitFor("Войти")
        click("Вход в компанию")
        click("Компания: Выберите")
        waitFor("Torrovel Auto")
        click("Torrovel Auto")
        type("Логин", login)
        type("Пароль", password)
        click("Войти")
    }

    fun signIn() {
        signInAs("owner", "owner123")
        // HOME's menu comes with the branch's config: the tabs are final from here on.
        waitFor("Отчёт за день")
    }
}

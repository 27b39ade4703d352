/*
 * Tests the sign-in screen on its own, without WorkspaceTest: an organization login, a wrong
 * password, NaRa ID with one or two organizations, and demo mode. Each test launches MainActivity
 * through the compose rule against the shared test server. The session is cleared after each test
 * because SessionStore keeps it beyond the activity. Helpers type into a field found by its label,
 * and waits match text as a substring.
 */
package kz.torrovel.crm

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kz.torrovel.crm.data.SessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Opt-in needed for waitUntilAtLeastOneExists.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object {
        /**
         * Reading TestServer.server starts the server and sets the fenix.server property before
         * any test's activity is created.
         */
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // The session store outlives one test's app, so each test leaves it signed out.
    @After fun signOut() = runBlocking { SessionStore(ApplicationProvider.getApplicationContext()).clearSession(); Unit }

    /**
     * Finds the editable node carrying the label and appends the value.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    /**
     * A substring match with a 10-second limit, so longer labels that contain the text also count.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)

    /**
     * Switches from NaRa ID to the company sign-in, picks the company, and signs in as owner with
     * the given password.
     */
    private fun signInToOrganization(password: String) {
        waitFor("Войти")
        compose.onNodeWithText("Вход в компанию").performClick()
        compose.onNodeWithText("Компания: Выберите").performClick()
        compose.onNodeWithText("Torrovel Auto").performClick()
        type("Логин", "owner")
        type("Пароль", password)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test fun startOpensTheSignInScreen() {
        waitFor("Войти")
        // The start screen is expected to offer NaRa ID and the demo mode next to sign-in.
        compose.onNodeWithText("NaRa ID").assertExists()
        compose.onNodeWithText("Демо-режим без входа").assertExists()
    }

    @Test fun organizationLoginOpensTheWorkspaceAndKeepsTheSession() {
        signInToOrganization("owner123")
        waitFor("Мойка на Абая")
        // Reading the store back proves that the sign-in was persisted, not only shown on screen.
        val saved = runBlocking { SessionStore(ApplicationProvider.getApplicationContext()).restoreSession() }
        assertEquals("owner", saved?.user?.role)
    }

    @Test fun wrongPasswordShowsTheServersError() {
        signInToOrganization("wrong")
        // The server's error text is shown as given.
        waitFor("Неверный логин или пароль")
    }

    @Test fun naraIdWithTwoOrganizationsAsksWhichOne() {
        waitFor("Войти")
        // This account is linked to two organizations, so the app must ask which one to enter.
        type("Телефон или e-mail", "aidar@nara.kz")
        type("Пароль", "nara123")
        compose.onNodeWithText("Войти").performClick()
        waitFor("Выберите компанию")
        compose.onNodeWithText("Аква Лайн").performClick()
        // Picking "Аква Лайн" opens that company's branch.
        waitFor("Аква Лайн — Центр")
    }

    @Test fun naraIdWithOneOrganizationSignsStraightIn() {
        waitFor("Войти")
        // A phone number also identifies a NaRa ID account. This one has a single organization, so
        // no chooser is shown.
        type("Телефон или e-mail", "+77010000002")
        type("Пароль", "nara456")
        compose.onNodeWithText("Войти").performClick()
        waitFor("Мойка на Абая")
    }

    @Test fun demoOpensTheWorkspaceFrame() {
        waitFor("Войти")
        compose.onNodeWithText("Демо-режим без входа").performClick()
        waitFor("Главная")
        // At least one menu node must exist once the demo workspace has opened.
        compose.onAllNodesWithText("Меню").fetchSemanticsNodes().let { assert(it.isNotEmpty()) }
    }
}

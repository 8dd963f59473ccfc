package com.calvelix.game

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    init {
        StandIns.start()
        GoogleSignInStandIn.reset()
        UpdateHostStandIn.withdraw()
        ArtUpdates.ready = false
    }

    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = screen.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = try { screen.waitUntil(60_000) { shown(text) } } catch (e: Throwable) {
        println(screen.onAllNodes(androidx.compose.ui.test.hasText("", substring = true)).fetchSemanticsNodes().joinToString("\n") { it.config.toString() }); throw e }
    private fun tap(text: String) = screen.onAllNodes(hasText(text)).onFirst().performClick()
    private fun type(label: String, text: String) = screen.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
    private fun started(): Intent? = shadowOf(screen.activity.application).nextStartedActivity

    private fun register(login: String, password: String = "secretpass1") {
        OnlineClient().login(login, password, true)
    }

    private fun logIn(login: String, password: String = "secretpass1") {
        type("Логин", login)
        type("Пароль", password)
        tap("Войти в игру")
    }

    @Test fun artGateDownloadsTheArtThenOpensTheLauncher() {
        assertTrue(shown("Загрузка ресурсов игры"))
        screen.waitUntil(90_000) { !shown("Загрузка ресурсов игры") }
        assertTrue(ArtUpdates.store!!.hasCompleteLocalSet())
        assertTrue(shown("Войти в игру"))
    }

    @Test fun registerOpensTheRosterAndBadInputKeepsTheButtonOff() {
        tap("Регистрация")
        type("Логин", "no")
        type("Пароль", "short")
        type("Повтори пароль", "short")
        screen.onNodeWithText("Создать аккаунт").assertIsNotEnabled()
        screen.onAllNodes(hasSetTextAction() and hasText("Логин")).onFirst().performTextInput("vice_one")
        screen.onAllNodes(hasSetTextAction() and hasText("Пароль")).onFirst().performTextInput("password1")
        type("Повтори пароль", "password1")
        tap("Создать аккаунт")
        waitFor("Создано 0 из 6")
    }

    @Test fun wrongPasswordShowsTheServersMessageAndTheRightOneLogsIn() {
        register("vice_two")
        logIn("vice_two", "wrongpass11")
        waitFor("Неверный логин или пароль.")
        assertFalse(shown("Твои персонажи"))
        screen.onAllNodes(hasSetTextAction() and hasText("Пароль")).onFirst().performTextInput("secretpass1")
        tap("Войти в игру")
        waitFor("Твои персонажи")
    }

    @Test fun guestPlaysAndReturnsAfterARestart() {
        tap("Начать без регистрации")
        waitFor("Сохранить доступ")
        val first = GuestVault(screen.activity).read()!!
        tap("Выйти")
        waitFor("Продолжить гостем")
        screen.activityRule.scenario.recreate()
        tap("Продолжить гостем")
        waitFor("Сохранить доступ")
        assertEquals(first.accountId, GuestVault(screen.activity).read()!!.accountId)
    }

    @Test fun savedGuestAccessBecomesAnAccount() {
        tap("Начать без регистрации")
        waitFor("Сохранить доступ")
        tap("Сохранить доступ")
        waitFor("Зарегистрировать и сохранить")
        screen.onAllNodes(hasSetTextAction() and hasText("Логин")).onFirst().performTextInput("saved_guest")
        type("Пароль", "secretpass1")
        type("Повтори пароль", "secretpass1")
        tap("Зарегистрировать и сохранить")
        waitFor("Аккаунт")
        assertEquals(null, GuestVault(screen.activity).read())
        OnlineClient().login("saved_guest", "secretpass1", false)
    }

    @Test fun googleSignInLinkAndACancelledSignIn() {
        GoogleSignInStandIn.userCancels = true
        tap("Войти через Google")
        screen.waitForIdle()
        assertTrue(shown("Войти в игру"))
        GoogleSignInStandIn.userCancels = false
        register("linker_one")
        logIn("linker_one")
        waitFor("Аккаунт")
        tap("Аккаунт")
        type("Пароль игрового аккаунта", "secretpass1")
        tap("Подключить Google")
        waitFor("Google привязан. Герой и прогресс сохранены.")
        tap("Выйти")
        waitFor("Войти через Google")
        tap("Войти через Google")
        waitFor("Аккаунт")
        tap("Аккаунт")
        waitFor("Google подключён. Вход через него вернёт тебя к этому герою.")
    }

    @Test fun logoutClosesTheServerSession() {
        register("leaver_one")
        logIn("leaver_one")
        waitFor("Выйти")
        val token = GameServerStandIn.sessionCount()
        tap("Выйти")
        waitFor("Войти в игру")
        screen.waitUntil(60_000) { GameServerStandIn.sessionCount() < token }
    }

    @Test fun deletingAnAccountByPasswordRemovesIt() {
        register("doomed_one")
        screen.onAllNodes(hasSetTextAction() and hasText("Логин"))[1].performTextInput("doomed_one")
        screen.onAllNodes(hasSetTextAction() and hasText("Пароль"))[1].performTextInput("secretpass1")
        tap("Удалить аккаунт")
        tap("Удалить")
        waitFor("Аккаунт и серверный прогресс удалены.")
        assertTrue(runCatching { OnlineClient().login("doomed_one", "secretpass1", false) }.exceptionOrNull() is OnlineError)
    }

    @Test fun problemReportAndPrivacyOpenTheirIntents() {
        tap("Политика конфиденциальности")
        assertEquals(Intent.ACTION_VIEW, started()!!.action)
        register("reporter_one")
        logIn("reporter_one")
        waitFor("Аккаунт")
        tap("Аккаунт")
        tap("Сообщить о баге")
        tap("Отправить")
        val share = started()!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertNotEquals(null, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}

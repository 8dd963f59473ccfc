/*
 * Launches MainActivity under Robolectric and walks the launcher screens. These cover the art
 * download gate, registration, login, guest access, Google linking, logout, deletion, the roster,
 * hero creation, links and the update check. The init block resets shared singletons before the
 * activity rule starts, because static state outlives each test in the process. Accounts a test
 * needs ready are made directly with OnlineClient, and the UI then only logs in to them. Intents
 * the app starts are read from the activity's shadow, and each read takes the next one.
 */
package com.calvelix.game

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * Runs when the test instance is built, before the rule launches MainActivity, so the activity
     * sees the reset state.
     */
    init {
        StandIns.start()
        Phone.install()
        GoogleSignInStandIn.reset()
        UpdateHostStandIn.withdraw()
        // Each test begins with the art not ready and no download running.
        ArtUpdates.ready = false
        ArtUpdates.running = false
        // Each test's app has files of its own: the store kept from an earlier test's app is let go.
        ArtUpdates::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    /**
     * Exact text match, unlike HostTest.shows.
     */
    private fun shown(text: String) = screen.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * On timeout, prints the text of every node to show what the screen held, then rethrows.
     */
    private fun waitFor(text: String) = try { screen.waitUntil(60_000) { shown(text) } } catch (e: Throwable) {
        println(screen.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text) }); throw e }
    private fun tap(text: String) {
        // Waits for an enabled match, then clicks the first one; a failed scroll is ignored.
        screen.waitUntil(60_000) { screen.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        screen.onAllNodes(hasText(text) and isEnabled()).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
    }
    /**
     * index picks among editable fields sharing a label, as on the screen that has a second login
     * form.
     */
    private fun type(label: String, text: String, index: Int = 0) =
        screen.onAllNodes(hasSetTextAction() and hasText(label))[index].performTextReplacement(text)
    /**
     * Each call consumes the next started intent, so two reads in a row see different ones.
     */
    private fun started(): Intent? = shadowOf(screen.activity).nextStartedActivity
    private fun roster() = screen.waitUntil(60_000) { screen.onAllNodes(hasText("Создано ", substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun register(login: String, password: String = "secretpass1") {
        // The true flag registers the account through a separate client.
        OnlineClient().login(login, password, true)
    }

    private fun logIn(login: String, password: String = "secretpass1") {
        type("Логин", login)
        type("Пароль", password)
        tap("Войти в игру")
    }

    @Test fun artGateDownloadsTheArtThenOpensTheLauncher() {
        // The clock stands until the gate is seen: the art starts after the update check's delay, and the
        // art-host stand-in can serve it all within one idle wait.
        screen.mainClock.autoAdvance = false
        // With the clock stopped, the gate is already on screen at the first frame.
        assertTrue(shown("Загрузка ресурсов игры"))
        screen.mainClock.autoAdvance = true
        screen.waitUntil(90_000) { !shown("Загрузка ресурсов игры") }
        assertTrue(shown("Войти в игру"))
    }

    @Test fun registerOpensTheRosterAndBadInputKeepsTheButtonOff() {
        tap("Регистрация")
        type("Логин", "no")
        type("Пароль", "short")
        type("Повтори пароль", "short")
        // A two-letter login and a five-letter password keep the button disabled.
        screen.onNodeWithText("Создать аккаунт").assertIsNotEnabled()
        type("Логин", "vice_one")
        type("Пароль", "password12")
        type("Повтори пароль", "password12")
        tap("Создать аккаунт")
        // A new account's roster counts 0 of 6 heroes.
        waitFor("Создано 0 из 6")
    }

    @Test fun wrongPasswordShowsTheServersMessageAndTheRightOneLogsIn() {
        register("vice_two")
        logIn("vice_two", "wrongpass11")
        waitFor("Неверный логин или пароль.")
        // After the wrong password, the roster heading never appears.
        assertFalse(shown("Твои персонажи"))
        type("Пароль", "secretpass1")
        tap("Войти в игру")
        roster()
    }

    @Test fun guestPlaysAndReturnsAfterARestart() {
        tap("Начать без регистрации")
        roster()
        // GuestVault holds the guest's access, and its accountId must survive the restart below.
        val first = GuestVault(screen.activity).read()!!
        tap("Выйти")
        waitFor("Продолжить гостем")
        // Recreating the activity plays the restart, while the vault stays stored.
        screen.activityRule.scenario.recreate()
        tap("Продолжить гостем")
        roster()
        assertEquals(first.accountId, GuestVault(screen.activity).read()!!.accountId)
    }

    @Test fun savedGuestAccessBecomesAnAccount() {
        tap("Начать без регистрации")
        roster()
        tap("Сохранить доступ")
        waitFor("Зарегистрировать и сохранить")
        type("Логин", "saved_guest")
        type("Пароль", "secretpass1")
        type("Повтори пароль", "secretpass1")
        tap("Зарегистрировать и сохранить")
        waitFor("Аккаунт")
        // Saving clears the vault. The login below uses false, so it throws unless the account now
        // exists.
        assertEquals(null, GuestVault(screen.activity).read())
        OnlineClient().login("saved_guest", "secretpass1", false)
    }

    @Test fun googleSignInLinkAndACancelledSignIn() {
        GoogleSignInStandIn.userCancels = true
        tap("Войти через Google")
        // Cancelling re-enables the Google button and stays on the login screen.
        screen.waitUntil(60_000) { screen.onAllNodes(hasText("Войти через Google") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(shown("Войти в игру"))
        GoogleSignInStandIn.userCancels = false
        // An account of its own, which no other test has linked.
        GoogleSignInStandIn.account = GoogleSignInStandIn.Account("200000000000000000002", "linker@example.com", "Linker")
        register("linker_one")
        logIn("linker_one")
        roster()
        tap("Аккаунт")
        type("Пароль игрового аккаунта", "secretpass1")
        // Linking Google asks for the game account's password.
        tap("Подключить Google")
        waitFor("Google привязан. Герой и прогресс сохранены.")
        tap("Отмена")
        tap("Выйти")
        waitFor("Войти через Google")
        // After logout, Google sign-in alone reaches the same account's roster.
        tap("Войти через Google")
        roster()
        tap("Аккаунт")
        waitFor("Google подключён. Вход через него вернёт тебя к этому герою.")
        // Removing the link here ends with the account and all its heroes deleted, as the message
        // states.
        tap("Удалить привязку")
        waitFor("Игровой аккаунт и все персонажи удалены.")
    }

    @Test fun logoutClosesTheServerSession() {
        register("leaver_one")
        logIn("leaver_one")
        roster()
        // Open sessions before logout, which must then drop below this count.
        val token = GameServerStandIn.sessionCount()
        tap("Выйти")
        waitFor("Войти в игру")
        screen.waitUntil(60_000) { GameServerStandIn.sessionCount() < token }
    }

    @Test fun deletingTheGuestAndAnAccountByPasswordRemovesThem() {
        tap("Начать без регистрации")
        roster()
        tap("Выйти")
        tap("Удалить гостя")
        tap("Удалить")
        waitFor("Аккаунт и серверный прогресс удалены.")
        waitFor("Начать без регистрации")
        // Once the guest is deleted, the offer to continue as guest is gone.
        assertFalse(shown("Продолжить гостем"))
        register("doomed_one")
        // Index 1 picks the fields of the delete-account form, not the login form.
        type("Логин", "doomed_one", 1)
        type("Пароль", "secretpass1", 1)
        tap("Удалить аккаунт")
        tap("Удалить")
        // Polls until logging in to the deleted account fails with OnlineError.
        screen.waitUntil(60_000) { runCatching { OnlineClient().login("doomed_one", "secretpass1", false) }.exceptionOrNull() is OnlineError }
    }

    @Test fun problemReportAndPrivacyOpenTheirIntents() {
        tap("Политика конфиденциальности")
        // The privacy link starts a view intent.
        assertEquals(Intent.ACTION_VIEW, started()!!.action)
        register("reporter_one")
        logIn("reporter_one")
        roster()
        tap("Аккаунт")
        tap("Сообщить о баге")
        tap("Отправить")
        val share = started()!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the send intent, whose text carries the app's version line.
        assertTrue("Версия: 1.0 (69)" in share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!)
    }

    /**
     * Registers login, then creates each named hero on it.
     */
    private fun accountWith(login: String, vararg heroes: String) =
        OnlineClient().apply { login(login, "secretpass1", true); heroes.forEach { newCharacter(it, "MALE") } }

    @Test fun rosterListsTheHeroesAndRefreshes() {
        val client = accountWith("roster_one", "Борин")
        logIn("roster_one")
        waitFor("Борин")
        // A second client adds a hero, and only Refresh brings it onto the roster.
        client.newCharacter("Вела", "FEMALE")
        tap("Обновить")
        waitFor("Вела")
        assertTrue(shown("Создано 2 из 6"))
    }

    @Test fun createRefusesATakenNameThenMakesTheHeroAndEntersTheGame() {
        accountWith("maker_one", "Занятый")
        logIn("maker_one")
        roster()
        tap("Создать персонажа")
        // The name is already taken by the hero made in accountWith.
        type("Имя", "Занятый")
        tap("Создать")
        waitFor("Это имя уже занято.")
        type("Имя", "Новичок")
        tap("Создать")
        waitFor("Меню")
        // The new hero enters the game at level 1, with no class and full health in the header.
        assertTrue(shown("Новичок") && shown("Без класса · 1 ур.") && shown("ОЗ 90/90"))
    }

    @Test fun playEntersTheChosenHeroAndSixHeroesFillTheRoster() {
        accountWith("six_one", "Аарон", "Бирна", "Велес", "Горан", "Дарина", "Елена")
        logIn("six_one")
        waitFor("Все 6 мест заняты")
        // With six heroes, the create entry turns into a disabled label.
        screen.onNodeWithText("Все 6 мест заняты").assertIsNotEnabled()
        // The third Play button opens the third hero.
        screen.onAllNodes(hasText("Играть"))[2].performScrollTo().performClick()
        waitFor("Меню")
        assertTrue(shown("Велес"))
    }

    @Test fun aLostSessionShowsTheServersMessage() {
        accountWith("lost_one")
        logIn("lost_one")
        roster()
        // Deleting the account from another client ends this screen's session.
        OnlineClient().apply { login("lost_one", "secretpass1", false) }.deleteAccount("secretpass1")
        tap("Обновить")
        waitFor("Сеанс завершён. Войди снова.")
    }

    @Test fun aManualUpdateCheckDownloadsTheReleaseAndOpensTheInstallerOnceAllowed() {
        accountWith("updater_one")
        logIn("updater_one")
        roster()
        tap("Аккаунт")
        tap("Проверить обновления")
        waitFor("Установлена последняя версия.")
        // Makes a newer release available to the update check.
        Phone.publish(70, "1.1")
        tap("Проверить обновления")
        waitFor("Разреши установку обновлений из CalveLix, затем вернись в игру.")
        // The first attempt sends the player to the unknown-sources setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()!!.action)
        Phone.allowInstalls()
        // Moving to STARTED and back to RESUMED plays the return to the app, which checks the
        // permission again.
        screen.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Подтверди обновление в системном окне Android. После установки открой игру.")
        // The installer is opened with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", started()!!.type)
    }
}

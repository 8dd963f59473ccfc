/*
 * Gives Compose tests a host running on one hero state. open seeds that state, either into
 * GameStore or onto a new server account, then renders GameScreens and waits for the menu. shows
 * and tap poll the UI, and saved and current read back the state the host keeps. current goes
 * through online only after open has set a client, and otherwise reads the local save.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The game host under Robolectric on a phone-sized screen, against the game server stand-in or offline on the local save. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class HostTest {
    @get:Rule val ui = createComposeRule()
    val store = GameStore(ApplicationProvider.getApplicationContext<Context>())

    /** true: the host plays the local save with no client. */
    open val offline = false
    /** The client of the hero on the server stand-in that [open] made. */
    var online: OnlineClient? = null

    /**
     * Matches by substring. waitUntil throws if the text never appears within ms.
     */
    fun shows(text: String, ms: Long = 60_000) = ui.waitUntil(ms) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the first node with [text] once it is enabled (no update is under way). */
    fun tap(text: String, substring: Boolean = false) {
        // The lambda queries again on every call, so a node rebuilt by recomposition is never
        // stale.
        val node = { ui.onAllNodesWithText(text, substring)[0] }
        ui.waitUntil(60_000) { runCatching { node().assertIsEnabled() }.isSuccess }
        // performScrollTo fails outside a scrollable container, so its failure is ignored and the
        // click still happens.
        node().run { runCatching { performScrollTo() }; performClick() }
    }

    /** Puts [state] on a hero of the server stand-in (or in the local save, [offline]) and opens the host on it. */
    fun open(state: GameState, offline: Boolean = this.offline, exit: () -> Unit = {}): GameState {
        // The offline branch leaves online untouched.
        if (offline) store.save(state) else online = onServer(state)
        ui.setContent { GameScreens(online, exit) }
        shows("Меню")
        return state
    }

    /** The saved state once [done] holds for it. */
    fun saved(ms: Long = 60_000, done: (GameState) -> Boolean): GameState {
        // Polls current() until done accepts it, then reads it once more to return.
        ui.waitUntil(ms) { done(current()) }
        return current()
    }

    /** The hero's state as the host keeps it: on the server, or in the local save. */
    fun current(): GameState = online?.load() ?: store.load()

    /** A new account's hero on the server stand-in, brought to [state] as play would have left it. */
    private fun onServer(state: GameState) = OnlineClient().apply {
        StandIns.start()
        // 32 hex digits with no dashes.
        val id = UUID.randomUUID().toString().replace("-", "")
        // The true flag registers a new account.
        login("h_" + id.take(12), "password-1", true)
        // Each of ten hex digits becomes 'a' plus its value, so "3f" gives "dp" and the name holds
        // letters only.
        selectCharacter(newCharacter("Hero" + id.take(10).map { 'a' + it.digitToInt(16) }.joinToString(""), "MALE"))
        // Replaces the first character's server state with state.
        GameServerStandIn.alter(characters().getJSONArray("characters").getJSONObject(0).getString("id")) { state }
        load()
    }
}

package com.calvelix.game

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The game host under Robolectric on a phone-sized screen, offline on the local save. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class HostTest {
    @get:Rule val ui = createComposeRule()
    val store = GameStore(ApplicationProvider.getApplicationContext<Context>())

    fun shows(text: String, ms: Long = 5_000) = ui.waitUntil(ms) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the first node with [text] once it is enabled (no update is under way). */
    fun tap(text: String, substring: Boolean = false) {
        val node = { ui.onAllNodesWithText(text, substring)[0] }
        ui.waitUntil(60_000) { runCatching { node().assertIsEnabled() }.isSuccess }
        node().run { runCatching { performScrollTo() }; performClick() }
    }

    /** Saves [state] and opens the host on it. */
    fun open(state: GameState, exit: () -> Unit = {}): GameState {
        store.save(state)
        ui.setContent { GameScreens(null, exit) }
        shows("Меню")
        return state
    }

    /** The saved state once [done] holds for it. */
    fun saved(ms: Long = 5_000, done: (GameState) -> Boolean): GameState {
        ui.waitUntil(ms) { done(store.load()) }
        return store.load()
    }
}

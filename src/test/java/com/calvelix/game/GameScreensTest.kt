package com.calvelix.game

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The game host offline: the local save, the header, the tabs and the menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameScreensTest {
    @get:Rule val ui = createComposeRule()
    private val store = GameStore(ApplicationProvider.getApplicationContext<Context>())

    private fun shows(text: String) = ui.waitUntil(5_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = ui.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }

    /** Opens the host on a saved hero of [place]. */
    private fun open(state: GameState = at(Place.CAMP, HeroClass.MAGE, level = 3, gold = 40), exit: () -> Unit = {}): GameState {
        store.save(state)
        ui.setContent { GameScreens(null, exit) }
        shows("Меню")
        return state
    }

    @Test fun createsAHeroOfflineAndEntersTheGame() {
        ui.setContent { GameScreens(null, {}) }
        shows("Имя персонажа")
        ui.onNodeWithText("Имя персонажа").performTextInput("Арен")
        tap("Женский")
        tap("OK")
        shows("Лагерь у ворот")
        val hero = store.load().hero!!
        assertEquals(listOf("Арен", Gender.FEMALE, HeroClass.NOVICE), listOf(hero.name, hero.gender, hero.heroClass))
        shows("Без класса · 1 ур.")
    }

    @Test fun headerShowsTheSavedHero() {
        val hero = open().hero!!
        shows("Арен")
        shows("${hero.classTitle} · 3 ур.")
        shows("ОЗ ${hero.health}/${hero.maxHealth}")
        shows("Мана ${hero.mana}/${hero.maxResource}")
        shows("40 зол.")
        shows("Лагерь у ворот")
    }

    @Test fun tabsSwitchScreens() {
        open()
        tap("Навыки")
        shows("Очки навыков")
        tap("Задания")
        shows("Варн ждёт тебя")
        tap("Мир")
        shows("ПЕРЕХОДЫ ИЗ ЛОКАЦИИ")
    }

    @Test fun menuOpensAndItsBackLeavesTheGame() {
        var left = false
        open(exit = { left = true })
        tap("Меню")
        shows("Перечитать пролог")
        tap("Переходы из локации →")
        shows("ПЕРЕХОДЫ ИЗ ЛОКАЦИИ")
        tap("Меню")
        tap("Назад")
        ui.waitUntil(5_000) { left }
    }
}

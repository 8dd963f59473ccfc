/*
 * Offline Compose tests of GameScreens through HostTest. They cover making a hero, the header, the
 * tab bar and the menu, with store holding the local save.
 */
package com.calvelix.game

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** The game host offline: the local save, the header, the tabs and the menu. */
class GameScreensTest : HostTest() {
    override val offline = true
    /**
     * A level 3 mage with 40 gold at the camp; the header checks below read these values back.
     */
    private val mage = at(Place.CAMP, HeroClass.MAGE, level = 3, gold = 40)

    @Test fun createsAHeroOfflineAndEntersTheGame() {
        ui.setContent { GameScreens(null, {}) }
        shows("Имя персонажа")
        ui.onNodeWithText("Имя персонажа").performTextInput("Арен")
        tap("Женский")
        tap("OK")
        shows("Лагерь у ворот")
        // The new hero must already be in the save, not only on screen.
        val hero = store.load().hero!!
        assertEquals(listOf("Арен", Gender.FEMALE, HeroClass.NOVICE), listOf(hero.name, hero.gender, hero.heroClass))
        // A new hero starts without a class at level 1.
        shows("Без класса · 1 ур.")
    }

    @Test fun headerShowsTheSavedHero() {
        val hero = open(mage).hero!!
        shows("Арен")
        shows("${hero.classTitle} · 3 ур.")
        shows("ОЗ ${hero.health}/${hero.maxHealth}")
        shows("Мана ${hero.mana}/${hero.maxResource}")
        shows("40 зол.")
        shows("Лагерь у ворот")
    }

    @Test fun tabsSwitchScreens() {
        open(mage)
        tap("Навыки")
        shows("Очки навыков")
        tap("Задания")
        shows("Варн ждёт тебя")
        tap("Мир")
        shows("ПЕРЕХОДЫ ИЗ ЛОКАЦИИ")
    }

    @Test fun menuOpensAndItsBackLeavesTheGame() {
        var left = false
        // The callback given to open is how the game is left; the test waits for it after the
        // menu's back button is tapped.
        open(mage) { left = true }
        tap("Меню")
        shows("Перечитать пролог")
        tap("Переходы из локации →")
        shows("ПЕРЕХОДЫ ИЗ ЛОКАЦИИ")
        tap("Меню")
        tap("Назад")
        ui.waitUntil(60_000) { left }
    }
}

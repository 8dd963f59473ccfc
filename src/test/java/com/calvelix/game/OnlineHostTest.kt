/*
 * Registers a fresh account, creates and selects a hero, and renders GameScreens on that client
 * before each test. The test then checks the header and tabs against what the client loads. The
 * client is set here rather than through open, so the base class's online stays null.
 */
package com.calvelix.game

import java.util.UUID
import org.junit.Before
import org.junit.Test

/** The game host against the game server stand-in: a new hero's header, tabs and menu. */
class OnlineHostTest : HostTest() {
    private lateinit var client: OnlineClient

    @Before fun enter() {
        StandIns.start()
        val id = UUID.randomUUID().toString().replace("-", "")
        client = OnlineClient().apply { login("h_" + id.take(12), "password-1", true) }
        // The hero's name uses only letters, made the same way as in HostTest.onServer.
        client.selectCharacter(client.newCharacter("Hero" + id.take(10).map { 'a' + it.digitToInt(16) }.joinToString(""), "MALE"))
        ui.setContent { GameScreens(client, {}) }
        // Waits for the menu for at most 10 seconds.
        shows("Меню", 10_000)
    }

    @Test fun headerTabsAndMenuShowTheServersHero() {
        val hero = client.load().hero!!
        shows(hero.name)
        shows("${hero.classTitle} · 1 ур.")
        shows("ОЗ ${hero.health}/${hero.maxHealth}")
        shows("${hero.resourceName} ${hero.mana}/${hero.maxResource}")
        shows("0 зол.")
        tap("Герой")
        shows("Всего опыта")
        tap("Меню")
        shows("Перечитать пролог")
    }
}

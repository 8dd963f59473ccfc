package com.calvelix.game

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The game host against the game server stand-in: a new hero's header, tabs, menu, world and town. */
class OnlineHostTest : HostTest() {
    private lateinit var client: OnlineClient

    @Before fun enter() {
        StandIns.start()
        val id = UUID.randomUUID().toString().replace("-", "")
        client = OnlineClient().apply { login("h_" + id.take(12), "password-1", true) }
        client.selectCharacter(client.newCharacter("Hero" + id.take(10).map { 'a' + it.digitToInt(16) }.joinToString(""), "MALE"))
        ui.setContent { GameScreens(client, {}) }
        shows("Меню", 10_000)
    }

    private fun server(ms: Long = 10_000, done: (GameState) -> Boolean) = ui.waitUntil(ms) { idle(); done(client.load()) }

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

    @Test fun travelFightAndRetreatGoThroughTheServer() {
        tap("Последний очаг")
        shows("В пути")
        shows("Убежище · город", 10_000)
        server { it.currentPlace == Place.CITY && it.journey == null }
        tap("Лагерь у ворот")
        shows("ПРОТИВНИК 1", 10_000)
        tap("Напасть")
        shows("Твой ход", 10_000)
        tap(combatSkill(client.load(), 0)!!.title)
        server { it.battle!!.log.size > 1 }
        tap("Сдаться")
        tap("Отступить")
        shows("Отступление · без награды", 10_000)
        server { it.battle?.status == BattleStatus.RETREATED }
    }

    @Test fun mentorsAndQuestsAnswerThroughTheServer() {
        tap("К наставникам")
        shows("Двор наставников", 15_000)
        tap("Взять испытание")
        server { it.hero!!.training != null }
        tap("Переосмыслить выбор")
        server { it.hero!!.training == null }
        tap("Задания")
        tap("К Варну")
        shows("Принять задание", 10_000)
        tap("Принять задание")
        server { it.quests.active == QuestId.HOUNDS }
        assertEquals(Place.WATCH, client.load().currentPlace)
    }
}

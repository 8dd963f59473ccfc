/*
 * Plays the game's screens on states built by HostTest's helpers. A test opens a state, taps
 * texts, waits for texts to show, and reads the saved state once it meets a condition. Battles
 * here run by the wall clock, so times come from System.currentTimeMillis, and the longer waits
 * pass a timeout to shows.
 */
package com.calvelix.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** World and battle through the offline host: travel, field enemies, turns, rewards, retreat. */
class WorldBattleTest : HostTest() {
    private fun now() = System.currentTimeMillis()
    /**
     * A HOUND fight in slot 2, begun at the real current time so that the screen's clock and the
     * battle's agree.
     */
    private fun fighting(hero: GameState = at(Place.CAMP)) = hero.ask("fight", "enemy" to "HOUND", "slot" to 2, now = now())

    @Test fun worldShowsThePlaceAndTravelsStepByStepToAFartherOne() {
        open(at(Place.CAMP, HeroClass.NOVICE), offline = true)
        shows("В убежище · 2 с")
        tap("К наставникам")
        shows("В пути")
        shows("Двор наставников", 10_000)
        assertEquals(Place.MENTORS, saved { it.journey == null }.currentPlace)
    }

    @Test fun fieldEnemyFightIsWonAndRewarded() {
        val before = open(at(Place.CAMP, HeroClass.MAGE, level = 30)).hero!!
        tap("Открыть ›")
        tap("Сведения ›")
        shows("Награда: ${Enemy.RAT.experience} опыта")
        tap("Закрыть")
        tap("Напасть")
        shows("Твой ход")
        tap(combatSkill(current(), 0)!!.title)
        shows("Победа · +${Enemy.RAT.experience} опыта")
        val hero = saved { it.battle?.status == BattleStatus.VICTORY }.hero!!
        assertEquals(before.totalExperience + Enemy.RAT.experience, hero.totalExperience)
        assertTrue(hero.gold > before.gold)
        tap("К локациям")
        // The won slot is left empty.
        shows("Место 1 · пусто")
    }

    @Test fun enemyTurnComesByTheClockAndTheBattleIsReturnedTo() {
        val state = fighting().ask("act", "skill" to 0, now = now())
        // The enemy's move is pushed 8 s ahead so the enemy's turn is seen on screen before it
        // strikes. Round 2 then comes within the 15 s waited.
        open(state.copy(battle = state.battle!!.copy(enemyActsAt = now() + 8_000)))
        tap("Вернуться в бой")
        shows("Ход противника · ")
        shows("Раунд 2", 15_000)
        assertTrue(!current().battle!!.enemyTurn)
        tap("‹ Мир")
        shows("Вернуться в бой")
    }

    @Test fun aSkillWhoseLastCooldownTurnEndsWithThisActionIsUsed() {
        val state = fighting(at(Place.CAMP, HeroClass.MAGE, level = 10).withHero { copy(trainedSkills = setOf(7), skillSlots = listOf(0, 7, null, -1)) })
        // Skill 7 has one cooldown turn left, which this action ends, so the skill is usable now.
        open(state.copy(battle = state.battle!!.copy(cooldowns = mapOf(7 to 1))))
        tap("Вернуться в бой")
        tap("Тлеющая печать")
        // Used in the first round (it may win it), not after the turn's clock ran out.
        val used = saved { s -> s.battle!!.log.any { "«Тлеющая печать»" in it } }.battle!!.log.first { "«Тлеющая печать»" in it }
        assertTrue(used, used.substringBefore("\n").endsWith(" 1"))
    }

    @Test fun potionIsDrunkInBattle() {
        open(fighting(at(Place.CAMP).withHero { copy(currentHealth = 20, inventory = inventory + ("potion_health_small" to 1)) }))
        tap("Вернуться в бой")
        tap("Зелье")
        tap(Potions.find("potion_health_small")!!.title, substring = true)
        // Waits until the potion's key leaves the inventory: drinking the last one removes the key
        // rather than leaving 0.
        assertEquals(null, saved { "potion_health_small" !in it.hero!!.inventory }.hero!!.inventory["potion_health_small"])
    }

    @Test fun retreatAsksThenLeavesWithoutReward() {
        open(fighting())
        tap("Вернуться в бой")
        tap("Сдаться")
        shows("Ты выйдешь из боя без награды")
        tap("Отступить")
        shows("Отступление · без награды")
        shows("В пути")
        assertEquals(BattleStatus.RETREATED, saved { it.battle?.status != BattleStatus.ACTIVE }.battle!!.status)
    }
}

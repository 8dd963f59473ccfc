/*
 * Checks the game rules as pure functions. Each ask applies one command to a GameState value
 * through GameCommands.apply and gives the next state, which the test inspects or feeds to the
 * next ask. Time is passed in through now, so journeys, enemy turns and timeouts are reached by
 * setting it, with no waiting. A refused command gives back an equal state, and a malformed one
 * throws IllegalArgumentException.
 */
package com.calvelix.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Creation, travel, field battles and the dungeon, through GameCommands.apply. */
class WorldCommandsTest {
    /**
     * The asserts rely on log[0] holding the entry the last step wrote.
     */
    private fun log(s: GameState) = s.battle!!.log[0]

    @Test fun createsANoviceAtTheCampAndRejectsBadRequests() {
        val s = GameState().ask("create", "name" to " Арен ", "gender" to "FEMALE")
        val hero = s.hero!!
        assertEquals("Арен", hero.name)
        assertEquals(Gender.FEMALE, hero.gender)
        assertEquals(HeroClass.NOVICE, hero.heroClass)
        assertEquals("nov_travelknife", hero.equipment[Slot.WEAPON])
        assertEquals(Place.CAMP, s.currentPlace)
        // A second create, a name starting with '-', a class chosen at creation and an unknown
        // command each throw.
        assertThrows(IllegalArgumentException::class.java) { s.ask("create", "name" to "Борис", "gender" to "MALE") }
        assertThrows(IllegalArgumentException::class.java) { GameState().ask("create", "name" to "-Ар", "gender" to "MALE") }
        assertThrows(IllegalArgumentException::class.java) { GameState().ask("create", "name" to "Арен", "gender" to "MALE", "class" to "MAGE") }
        assertThrows(IllegalArgumentException::class.java) { s.ask("fly") }
    }

    @Test fun travelsToANeighbourAndArrivesWhenTheJourneyIsOver() {
        val camp = at(Place.CAMP)
        // FOREST is refused from CAMP: the state comes back unchanged.
        assertEquals(camp, camp.ask("travel", "place" to "FOREST"))
        val going = camp.ask("travel", "place" to "CITY")
        val journey = going.journey!!
        assertEquals(Journey(Place.CAMP, Place.CITY, T, T + 2_000), journey)
        // A travel sent 1 ms before arrival is ignored. Sent at arrival, the hero first lands at
        // CITY, then sets off for WATCH from that moment on a 1 000 ms trip.
        assertEquals(going, going.ask("travel", "place" to "WATCH", now = journey.arrivesAt - 1))
        val next = going.ask("travel", "place" to "WATCH", now = journey.arrivesAt)
        assertEquals(Place.CITY, next.currentPlace)
        assertEquals(Journey(Place.CITY, Place.WATCH, journey.arrivesAt, journey.arrivesAt + 1_000), next.journey)
    }

    @Test fun actsWithASkillGuardAndPotionWhileTheEnemyAndTheClockAnswer() {
        val start = at(Place.CAMP, HeroClass.NOVICE).withHero { copy(currentHealth = 50, inventory = inventory + ("potion_health_small" to 1)) }
        var s = start.ask("fight", "enemy" to "CROW", "slot" to 1)
        with(s.battle!!) {
            assertEquals(listOf(BattleStatus.ACTIVE, 1, 50, EnemyTactics.health(Enemy.CROW), true, T + BattleClock.TURN_MILLIS),
                listOf(status, mobSlot, playerHealth, maximumEnemyHealth, tactical, turnDeadline))
        }

        s = s.ask("act", "skill" to 0)
        assertTrue(s.battle!!.enemyTurn && "«Выпад»" in log(s))
        assertEquals("the enemy's turn refuses an action", s, s.ask("act", "skill" to 0))
        // Once the enemy's moment has come it strikes, and the action sent then is dropped.
        var now = s.battle!!.enemyActsAt
        s = s.ask("act", "skill" to 0, now = now)
        assertFalse(s.battle!!.enemyTurn)
        assertTrue("Больной ворон:" in log(s))

        s = s.ask("act", "skill" to -1, now = now)
        assertTrue(s.battle!!.pendingGuard && "Ответный урон снижен на 70%." in log(s))
        now = s.battle!!.enemyActsAt
        s = s.ask("act", "skill" to 0, now = now)

        val health = s.battle!!.playerHealth
        // Skill -10 drinks the potion for 27 health, capped at 90, so 50 becomes 77 and 70 becomes
        // 90. The battle's health is copied to the hero, and the potion's key leaves the bag.
        s = s.ask("act", "skill" to -10, now = now)
        assertEquals(minOf(90, health + 27), s.battle!!.playerHealth)
        assertEquals(s.battle!!.playerHealth, s.hero!!.health)
        assertNull(s.hero!!.inventory["potion_health_small"])

        // No action in the 20 seconds after the enemy's answer: the turn times out.
        now = s.battle!!.enemyActsAt
        s = s.ask("act", "skill" to 0, now = now + BattleClock.TURN_MILLIS)
        assertTrue("Время вышло. Ты пропускаешь действие." in log(s))
        assertTrue(s.battle!!.enemyTurn)
        assertEquals(BattleStatus.ACTIVE, s.battle!!.status)
    }

    @Test fun aDefeatAndARetreatSendTheHeroBackToTheCity() {
        val fighting = at(Place.CAMP, HeroClass.NOVICE).withHero { copy(currentHealth = 1) }.ask("fight", "enemy" to "RAT", "slot" to 0)
        // Each try starts from the same one-health fight, guards and takes the enemy's blow. Up to
        // 100 tries are made until one ends in defeat, and first throws if none does.
        val lost = generateSequence {
            val guarded = fighting.ask("act", "skill" to -1)
            guarded.ask("act", "skill" to 0, now = guarded.battle!!.enemyActsAt)
        }.take(100).first { it.battle!!.status == BattleStatus.DEFEAT }
        assertEquals(0, lost.hero!!.health)
        assertTrue(lost.journey!!.rescue && lost.journey!!.to == Place.CITY)

        val retreated = fighting.ask("retreat")
        assertEquals(BattleStatus.RETREATED, retreated.battle!!.status)
        // A retreat keeps the hero's health and sends the hero on the same rescue journey, CAMP to
        // CITY in 2 000 ms, during which no fight can start.
        assertEquals(1, retreated.hero!!.health)
        assertEquals(Journey(Place.CAMP, Place.CITY, T, T + 2_000, rescue = true), retreated.journey)
        assertEquals(retreated, retreated.ask("fight", "enemy" to "RAT"))
    }

    @Test fun aVictoryPaysExperienceGoldLootAndTickets() {
        // Room 5 of an ASH run, with the boss at 1 health so any hit wins. Drops and tickets vary,
        // so wins from the same state are tried up to 100 times until both have come.
        val room = at(Place.CRYPT, HeroClass.MAGE, level = 20).copy(dungeon = DungeonRun(DungeonPass.ASH, room = 5)).ask("dungeonRoom")
        val nearlyWon = room.copy(battle = room.battle!!.copy(enemyHealth = 1))
        val hero = nearlyWon.hero!!
        var items = 0; var tickets = 0
        for (attempt in 1..100) {
            val won = nearlyWon.ask("act", "skill" to 0)
            val after = won.hero!!
            val text = won.battle!!.log.first { it.startsWith("Раунд") }
            assertEquals(BattleStatus.VICTORY, won.battle!!.status)
            assertEquals(hero.totalExperience + Enemy.CRYPT_BOSS.experience, after.totalExperience)
            // The boss pays 125% of its gold in whole numbers: a goldReward of 41 pays 41 * 125 /
            // 100 = 51.
            assertEquals(hero.gold + Enemy.CRYPT_BOSS.goldReward * 125 / 100, after.gold)
            val dropped = text.lines().count { it.startsWith("Добыча:") }
            val found = text.lines().count { it.startsWith("Найден билет:") }
            // Each «Добыча:» line adds one item to the bag, and each «Найден билет:» line adds one
            // ticket to the hero's none.
            assertEquals(hero.inventory.values.sum() + dropped, after.inventory.values.sum())
            assertEquals(found, after.tickets.values.sum())
            assertEquals(6, won.dungeon!!.room)
            items += dropped; tickets += found
            if (items > 0 && tickets > 0) break
        }
        assertTrue(items > 0 && tickets > 0)
    }

    @Test fun entersTheDungeonForGoldOrATicketFightsARoomAndLeaves() {
        val gate = at(Place.GATE, HeroClass.MAGE, level = 20, gold = 150)
        assertEquals(gate, gate.ask("dungeonEnter", "pass" to "EMBER", "ticket" to false))
        assertEquals(gate, gate.ask("dungeonEnter", "pass" to "ASH", "ticket" to true))
        // ASH takes 100 gold and level 20: 99 gold or level 19 is refused, and 150 gold leaves 50
        // after entry.
        for (refused in listOf(gate.withHero { copy(gold = 99) }, gate.withHero { copy(totalExperience = xpFor(19)) }))
            assertEquals(refused, refused.ask("dungeonEnter", "pass" to "ASH", "ticket" to false))
        val byTicket = gate.withHero { copy(tickets = mapOf(DungeonPass.EMBER to 1)) }.ask("dungeonEnter", "pass" to "EMBER", "ticket" to true)
        assertEquals(emptyMap<DungeonPass, Int>(), byTicket.hero!!.tickets)
        assertEquals(DungeonRun(DungeonPass.EMBER), byTicket.dungeon)

        val inside = gate.ask("dungeonEnter", "pass" to "ASH", "ticket" to false)
        assertEquals(50L, inside.hero!!.gold)
        assertEquals(Place.CRYPT, inside.currentPlace)
        val room = inside.ask("dungeonRoom")
        val battle = room.battle!!
        assertEquals(Enemy.CRYPT_GUARD, battle.enemy)
        // Dungeon enemies get 15% more health, floored: a base of 200 gives 230, and one of 201
        // gives 231.
        assertEquals(EnemyTactics.health(Enemy.CRYPT_GUARD) * 115 / 100, battle.maximumEnemyHealth)
        assertTrue(battle.tactical && battle.dungeonPass == DungeonPass.ASH)
        assertEquals(room, room.ask("dungeonLeave"))

        val won = room.copy(battle = battle.copy(enemyHealth = 1)).ask("act", "skill" to 0)
        assertEquals(BattleStatus.VICTORY, won.battle!!.status)
        // Winning room 0 moves the run to room 1. Leaving then returns the hero to the gate and
        // clears both run and battle.
        assertEquals(1, won.dungeon!!.room)
        val left = won.ask("dungeonLeave")
        assertEquals(Place.GATE, left.currentPlace)
        assertNull(left.dungeon)
        assertNull(left.battle)
    }
}

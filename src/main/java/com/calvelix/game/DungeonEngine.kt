/*
 * Pure state transitions for a dungeon run. Each function takes an immutable GameState and returns
 * a copy, or the same state unchanged when a precondition fails. The expected order is enter at
 * the gate, startRoom to open a battle against the current room's enemy, finishCombat after that
 * battle ends to advance or end the run, and leave to return to the gate. The run's position is
 * held in state.dungeon, and its room index moves forward by one after each victory.
 */
package com.calvelix.game

/** Проход подземелья: вход, бой в очередной комнате и выход к воротам. */
object DungeonEngine {
    /**
     * Six room names, index-aligned with the six enemies listed below.
     */
    val rooms = listOf(
        "Засыпанный притвор", "Галерея обетов", "Зал погасших свечей",
        "Костяная часовня", "Порог безмолвия", "Гробница настоятеля"
    )
    val enemies = listOf(
        Enemy.CRYPT_GUARD, Enemy.CRYPT_GUARD, Enemy.CRYPT_PRIEST, Enemy.CRYPT_GUARD,
        Enemy.CRYPT_PRIEST, Enemy.CRYPT_BOSS
    )

    /**
     * Enters only from the site's gate and only with no run, journey or active battle under way.
     * The hero must meet the minimum level, have health left and not be overweight.
     */
    fun enter(state: GameState, pass: DungeonPass, ticket: Boolean): GameState {
        val hero = state.hero ?: return state
        if (getCurrentPlace(state) != pass.site.gate || state.dungeon != null || state.journey != null ||
            state.battle?.status == BattleStatus.ACTIVE || hero.level < pass.site.minLevel ||
            hero.health <= 0 || hero.overweight
        ) return state
        // Ticket entry uses one ticket for this pass: a count of 3 leaves 2, and a count of 1
        // removes the key, so no zero counts remain in the map.
        val nextHero = if (ticket) {
            val count = hero.tickets[pass] ?: 0
            if (count < 1) return state
            hero.copy(
                tickets = if (count == 1) hero.tickets - pass else hero.tickets + (pass to count - 1)
            )
        } else {
            // Paid entry needs the pass to be in the site's paid list and enough gold for its fee.
            if (pass !in pass.site.paidPasses || hero.gold < pass.site.fee(pass)) return state
            hero.copy(gold = hero.gold - pass.site.fee(pass))
        }
        // Moves the hero inside with a fresh run and clears any finished battle.
        return state.copy(
            hero = nextHero, battle = null, area = pass.site.inside.area,
            place = pass.site.inside, dungeon = DungeonRun(pass)
        )
    }

    /**
     * Starts the battle for the run's current room using the hero's current health and mana.
     */
    fun startRoom(state: GameState): GameState {
        val hero = state.hero ?: return state
        val run = state.dungeon ?: return state
        // Once the room index passes the last enemy, no further room can start.
        if (getCurrentPlace(state) != run.site.inside || state.journey != null ||
            state.battle?.status == BattleStatus.ACTIVE || run.room !in run.site.enemies.indices ||
            hero.health <= 0 || hero.overweight
        ) return state
        val enemy = run.site.enemies[run.room]
        // Enemy health is scaled by the pass percentage with integer division, so 300 at 150%
        // gives 450.
        val enemyHealth = EnemyTactics.health(enemy) * run.pass.healthPercent / 100
        val playerHealth = hero.health; val playerMana = if (hero.usesMana) hero.mana else 0
        // Sets regenAt to 0 and regenMana to the current mana for mana users, or to null
        // otherwise.
        val carried = hero.copy(
            health = playerHealth, regenAt = 0, regenMana = if (hero.usesMana) hero.mana else null
        )
        return state.copy(hero = carried, battle = Battle(
            enemy, playerHealth, enemyHealth, playerMana, dungeonPass = run.pass,
            enemyMaxHealth = enemyHealth, playerTurn = true
        ))
    }

    /**
     * Leaving is refused only while no run exists or a battle is active; it returns the hero to
     * the gate and clears the battle and the run.
     */
    fun leave(state: GameState): GameState =
        if (state.dungeon == null || state.battle?.status == BattleStatus.ACTIVE) state
        else state.copy(
            battle = null, area = state.dungeon.site.gate.area, place = state.dungeon.site.gate, dungeon = null
        )

    /**
     * Settles a finished room battle; an active battle leaves the state unchanged.
     */
    fun finishCombat(state: GameState, ticketRoll: Int): GameState {
        val run = state.dungeon ?: return state
        val battle = state.battle ?: return state
        if (battle.status == BattleStatus.ACTIVE) return state
        // Any non-victory outcome ends the run but leaves the place and the battle as they are.
        if (battle.status != BattleStatus.VICTORY) return state.copy(dungeon = null)
        val hero = state.hero!!
        val log = battle.log
        // The run is cleared when the room just won was the last one.
        val cleared = run.room == run.site.enemies.lastIndex
        // Puts the completion message first and caps the log at 60 lines.
        val finalLog = if (cleared) (listOf("Подземелье пройдено! Можно покинуть подземелье у привратника.") + log).take(60) else log
        // Advances the room even after the last one, so startRoom then refuses to start another
        // battle.
        return state.copy(hero = hero, battle = battle.copy(log = finalLog), dungeon = run.copy(room = run.room + 1))
    }
}

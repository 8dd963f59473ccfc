/*
 * Holds the whole state of one battle as an immutable value, and each change produces a new Battle
 * through copy. The primary constructor starts enemy health and its maximum at enemy.health, the
 * round at 1, the status at ACTIVE and the log with an opening line. A secondary constructor and
 * an overloaded copy accept alternate parameter names and map them onto the same fields.
 * enemyDamage works out the enemy's hit for the current round from round and the enemy's damage
 * settings.
 */
package com.calvelix.game

/**
 * Timed effects are plain counters such as dotTurns, bleedTurns, exposedTurns, weakenedTurns,
 * barrierTurns and frozenTurns. dotDamage and bleedDamage sit beside the two damaging ones, and
 * turnDeadline and enemyActsAt are Long values that default to 0. In the alias overloads, the
 * alias is the value actually stored. The secondary constructor uses enemyMaxHealth and
 * playerTurn, and copy uses enemyTurnDeadlineEpochMs, each defaulting to its counterpart. So
 * passing enemyActsAt = 5 alone stores 5. Passing enemyActsAt = 5 with enemyTurnDeadlineEpochMs =
 * 9 stores 9.
 */
data class Battle(
    val enemy: Enemy,
    val playerHealth: Int,
    val enemyHealth: Int = enemy.health,
    val energy: Int = 0,
    val round: Int = 1,
    val status: BattleStatus = BattleStatus.ACTIVE,
    val log: List<String> = listOf("Противник преграждает путь. Выбери действие."),
    val turnDeadline: Long = 0,
    val legacyLoadout: List<Int?>? = null,
    val dungeonPass: DungeonPass? = null,
    val mobSlot: Int? = null,
    val maximumEnemyHealth: Int = enemy.health,
    val cooldowns: Map<Int, Int> = emptyMap(),
    val dotDamage: Int = 0,
    val dotTurns: Int = 0,
    val exposedTurns: Int = 0,
    val weakenedTurns: Int = 0,
    val tactical: Boolean = false,
    val enemyTurn: Boolean = false,
    val pendingGuard: Boolean = false,
    val enemyWard: Boolean = false,
    val bleedTurns: Int = 0,
    val bleedDamage: Int = 0,
    val barrierTurns: Int = 0,
    val frozenTurns: Int = 0,
    val enemyActsAt: Long = 0,
) {
    /**
     * The engines' other names for the same fields: activePopulationSlot is mobSlot,
     * enemyMaxHealth is maximumEnemyHealth, and playerTurn is tactical (a turn-based battle, in
     * which the player acts and the enemy answers in a turn of its own; EncounterSave checks such
     * battles against EnemyTactics.health).
     */
    constructor(
        enemy: Enemy, playerHealth: Int, enemyHealth: Int = enemy.health, energy: Int = 0,
        dungeonPass: DungeonPass? = null, activePopulationSlot: Int? = null, maximumEnemyHealth: Int = enemy.health,
        enemyMaxHealth: Int = maximumEnemyHealth, tactical: Boolean = false, playerTurn: Boolean = tactical,
    ) : this(
        enemy, playerHealth, enemyHealth, energy, dungeonPass = dungeonPass, mobSlot = activePopulationSlot,
        maximumEnemyHealth = enemyMaxHealth, tactical = playerTurn
    )

    /**
     * copy that also takes enemyTurnDeadlineEpochMs, the engine's other name for enemyActsAt.
     */
    fun copy(
        enemy: Enemy = this.enemy, playerHealth: Int = this.playerHealth, enemyHealth: Int = this.enemyHealth,
        energy: Int = this.energy, round: Int = this.round, status: BattleStatus = this.status, log: List<String> = this.log,
        turnDeadline: Long = this.turnDeadline, legacyLoadout: List<Int?>? = this.legacyLoadout,
        dungeonPass: DungeonPass? = this.dungeonPass, mobSlot: Int? = this.mobSlot,
        maximumEnemyHealth: Int = this.maximumEnemyHealth, cooldowns: Map<Int, Int> = this.cooldowns,
        dotDamage: Int = this.dotDamage, dotTurns: Int = this.dotTurns, exposedTurns: Int = this.exposedTurns,
        weakenedTurns: Int = this.weakenedTurns, tactical: Boolean = this.tactical, enemyTurn: Boolean = this.enemyTurn,
        pendingGuard: Boolean = this.pendingGuard, enemyWard: Boolean = this.enemyWard, bleedTurns: Int = this.bleedTurns,
        bleedDamage: Int = this.bleedDamage, barrierTurns: Int = this.barrierTurns, frozenTurns: Int = this.frozenTurns,
        enemyActsAt: Long = this.enemyActsAt, enemyTurnDeadlineEpochMs: Long = enemyActsAt,
    ): Battle = Battle(
        enemy, playerHealth, enemyHealth, energy, round, status, log, turnDeadline, legacyLoadout, dungeonPass, mobSlot,
        maximumEnemyHealth, cooldowns, dotDamage, dotTurns, exposedTurns, weakenedTurns, tactical, enemyTurn,
        pendingGuard, enemyWard, bleedTurns, bleedDamage, barrierTurns, frozenTurns, enemyTurnDeadlineEpochMs
    )

    /**
     * Every heavyEvery-th round uses heavyDamage. With heavyEvery 3, rounds 3 and 6 are heavy and
     * rounds 1, 2, 4 and 5 use normalDamage. A heavyEvery of 0 makes the % throw
     * ArithmeticException.
     */
    val enemyDamage: Int
        get() = if (round % enemy.heavyEvery == 0) enemy.heavyDamage else enemy.normalDamage
}

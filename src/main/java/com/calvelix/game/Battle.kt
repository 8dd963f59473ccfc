package com.calvelix.game

/**
 * enemyHealth and maximumEnemyHealth both default to enemy.health, so a new battle starts with the
 * enemy at full health.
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
    val legacyLoadout: List<Int>? = null,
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
     * Every heavyEvery-th round is heavy: with heavyEvery 3, rounds 3, 6 and 9 use heavyDamage.
     * heavyEvery must be nonzero.
     */
    val enemyDamage: Int
        get() = if (round % enemy.heavyEvery == 0) enemy.heavyDamage else enemy.normalDamage
}

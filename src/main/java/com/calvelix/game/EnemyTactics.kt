/*
 * Picks an enemy's move for the current round from a fixed cycle chosen by enemy, damage type or
 * guard group, and scales enemy health and damage. Both damageType and damage recompute move from
 * the same battle, so all three agree for a given round.
 */
package com.calvelix.game

object EnemyTactics {
    fun health(enemy: Enemy): Int =
        enemy.health * (if (enemy.recommendedLevel <= 3) 110 else 120) / 100

    fun move(battle: Battle): EnemyMove {
        val sequence = when (battle.enemy) {
            Enemy.RAT, Enemy.CROW -> listOf(EnemyMove.STRIKE, EnemyMove.STRIKE, EnemyMove.HEAVY)
            Enemy.CRYPT_BOSS -> listOf(EnemyMove.CRYPT_TITHE, EnemyMove.CRYPT_DIRGE, EnemyMove.CRYPT_SEAL, EnemyMove.HEAVY, EnemyMove.PIERCE, EnemyMove.CLEANSE)
            Enemy.FORGE_BOSS -> listOf(EnemyMove.FORGE_BIND, EnemyMove.FORGE_CRUSH, EnemyMove.WARD, EnemyMove.FORGE_FIRE, EnemyMove.STRIKE, EnemyMove.CLEANSE)
            Enemy.ABYSS_BOSS -> listOf(EnemyMove.VOID_RUPTURE, EnemyMove.VOID_TIME, EnemyMove.HEAVY, EnemyMove.VOID_RENEW, EnemyMove.DRAIN, EnemyMove.PIERCE)
            else -> when {
                battle.enemy.damageType == DamageType.MAGIC -> listOf(EnemyMove.STRIKE, EnemyMove.DRAIN, EnemyMove.HEAVY, EnemyMove.HEAL)
                battle.enemy in listOf(Enemy.GUARD, Enemy.KNIGHT, Enemy.SENTINEL, Enemy.IRON_IDOL, Enemy.CRYPT_GUARD, Enemy.FORGE_GUARD, Enemy.ABYSS_GUARD, Enemy.BLACK_SENTINEL) ->
                    listOf(EnemyMove.STRIKE, EnemyMove.WARD, EnemyMove.PIERCE, EnemyMove.HEAVY)
                else -> listOf(EnemyMove.STRIKE, EnemyMove.BLEED, EnemyMove.HEAVY, EnemyMove.STRIKE)
            }
        }
        // Rounds count from 1, so round 1 takes the first move and round 5 of a four-move cycle
        // wraps back to it.
        return sequence[(battle.round - 1) % sequence.size]
    }

    fun damageType(battle: Battle): DamageType =
        if (battle.tactical && move(battle) in listOf(EnemyMove.CRYPT_DIRGE, EnemyMove.FORGE_FIRE, EnemyMove.VOID_RUPTURE)) DamageType.MAGIC else battle.enemy.damageType

    fun damage(battle: Battle): Int {
        val enemy = battle.enemy
        val move = move(battle)
        if (move in listOf(EnemyMove.HEAL, EnemyMove.WARD, EnemyMove.CLEANSE, EnemyMove.CRYPT_SEAL, EnemyMove.VOID_TIME, EnemyMove.VOID_RENEW)) return 0
        val baseDamage = when {
            move in listOf(EnemyMove.HEAVY, EnemyMove.FORGE_CRUSH, EnemyMove.FORGE_FIRE) -> enemy.heavyDamage
            else -> enemy.normalDamage
        }
        // Bosses at or below 30% health hit 20% harder; comparing the scaled products avoids
        // integer division, so 30 of 100 qualifies.
        val phaseMultiplier = if (enemy in listOf(Enemy.CRYPT_BOSS, Enemy.FORGE_BOSS, Enemy.ABYSS_BOSS) && battle.enemyHealth * 100 <= battle.maximumEnemyHealth * 30) 120 else 100
        // Each division truncates: base 10 becomes 11, then 13 in the boss phase.
        return baseDamage * 115 / 100 * phaseMultiplier / 100
    }
}

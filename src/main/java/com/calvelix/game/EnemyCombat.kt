/*
 * Derives an enemy's critical and block odds from its recommended level, with bosses and armored
 * enemies getting higher bases, and tests them against percent rolls in 0..99.
 */
package com.calvelix.game

object EnemyCombat {
    private fun armored(e: Enemy) = e in setOf(
        Enemy.GUARD,
        Enemy.KNIGHT,
        Enemy.SENTINEL,
        Enemy.IRON_IDOL,
        Enemy.CRYPT_GUARD,
        Enemy.FORGE_GUARD,
        Enemy.ABYSS_GUARD,
        Enemy.BLACK_SENTINEL,
        Enemy.SCORCHED_KNIGHT,
        Enemy.CHAIN_GIANT
    )

    /**
     * A level 45 non-boss gets 45/10+3 = 7. A level 80 boss gets 18, which is capped to 16.
     */
    fun criticalChance(e: Enemy): Int {
        val base = if (isBoss(e)) e.recommendedLevel / 10 + 10 else e.recommendedLevel / 10 + 3
        return base.coerceIn(3, 16)
    }

    /**
     * This is a percent multiplier: a level 30 non-boss gets 150, so criticalDamage turns 100 into
     * 150. The result is capped at 180.
     */
    fun criticalPower(e: Enemy): Int =
        (if (isBoss(e)) e.recommendedLevel / 3 + 160 else e.recommendedLevel / 3 + 140)
            .coerceAtMost(180)

    fun blockChance(e: Enemy): Int {
        val base = when {
            isBoss(e) -> e.recommendedLevel / 10 + 12
            armored(e) -> e.recommendedLevel / 5 + 10
            // Magic-type enemies that are neither bosses nor armored get one point more than the
            // rest.
            e.damageType == DamageType.MAGIC -> e.recommendedLevel / 15 + 3
            else -> e.recommendedLevel / 15 + 2
        }
        return base.coerceAtMost(22)
    }

    fun blocks(e: Enemy, type: DamageType, roll: Int): Boolean {
        require(roll in 0..99)
        // Magic damage is never blocked, whatever the roll.
        return type != DamageType.MAGIC && roll < blockChance(e)
    }

    fun critical(e: Enemy, roll: Int): Boolean {
        require(roll in 0..99)
        return roll < criticalChance(e)
    }

    /**
     * The product is taken in Long so damage times power cannot overflow Int before the division.
     */
    fun criticalDamage(e: Enemy, damage: Int): Int =
        (damage.toLong() * criticalPower(e) / 100L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * Halves with truncation but never goes below 1, so 1 stays 1 and 9 becomes 4.
     */
    fun blockedDamage(damage: Int): Int = (damage / 2).coerceAtLeast(1)
}

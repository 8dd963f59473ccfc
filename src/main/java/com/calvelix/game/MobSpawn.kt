/*
 * Pairs an enemy with its ready time and spawn generation.
 */
package com.calvelix.game

data class MobSpawn(
    val enemy: Enemy,
    val readyAt: Long = 0L,
    val generation: Int = 0
)

/*
 * Holds one trip between two places, its timing and a rescue flag.
 */
package com.calvelix.game

data class Journey(
    val from: Place,
    val to: Place,
    val startedAt: Long,
    val arrivesAt: Long,
    val rescue: Boolean = false
)

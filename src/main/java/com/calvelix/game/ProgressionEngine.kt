/*
 * Spends free attribute points outside journeys and active battles: every addition must lie in
 * 0..594, and their sum must be from 1 up to freePoints. Health and mana are then clamped to the
 * new maxima and regenAt is reset.
 */
package com.calvelix.game

object ProgressionEngine {
    fun allocate(state: GameState, additions: Map<Attribute, Int>): GameState {
        val h = state.hero ?: return state
        if (state.journey != null || state.battle?.status == BattleStatus.ACTIVE) return state
        if (additions.values.any { it !in 0 until 595 }) return state
        val total = additions.values.sum()
        if (total == 0 || total > h.freePoints) return state
        // Goes over all attributes, so any attribute missing from additions keeps its current
        // value.
        val next = h.copy(allocated = Attribute.entries.associateWith { (h.allocated[it] ?: 0) + (additions[it] ?: 0) })
        return state.copy(hero = next.copy(health = h.health.coerceAtMost(next.maxHealth), regenAt = 0L, mana = if (h.usesMana) h.mana.coerceAtMost(next.maxResource) else null), null)
    }
}

package com.calvelix.game

object Regeneration {
    const val INTERVAL = 5_000L

    fun advance(state: GameState, now: Long): GameState {
        val hero = state.hero ?: return state
        // Regeneration is paused while a battle is active.
        if (state.battle?.status == BattleStatus.ACTIVE) return state
        if (now <= 0L || hero.health >= hero.maxHealth && (!hero.usesMana || hero.mana >= hero.maxResource)) return state
        // No usable start point (or the clock went back): only restart the regeneration clock.
        if (hero.lastRegenAt == 0L || now < hero.lastRegenAt) return state.copy(hero = hero.copy(lastRegenAt = now))
        // Whole ticks only; the remainder carries over to the next call.
        val ticks = (now - hero.lastRegenAt) / INTERVAL
        if (ticks == 0L) return state
        // A dungeon pass scales the regeneration rate.
        val regenerationPercent = state.dungeon?.pass?.healingPercent ?: 100
        val healthPerTick = scaledRate(hero.regeneration, regenerationPercent)
        val health = restore(ticks, hero.health, hero.maxHealth, healthPerTick)
        // Only heroes that use mana regenerate it.
        val mana = if (hero.usesMana) {
            val manaPerTick = scaledRate(hero.manaRegeneration, regenerationPercent)
            restore(ticks, hero.mana, hero.maxResource, manaPerTick)
        } else null
        return state.copy(hero = hero.copy(
            health = health,
            mana = mana,
            lastRegenAt = hero.lastRegenAt + ticks * INTERVAL
        ))
    }

    /**
     * The floor of 1 keeps regeneration moving and keeps the division in restore from being by
     * zero. Base 3 at 50% gives 1.
     */
    private fun scaledRate(base: Int, regenerationPercent: Int): Int =
        maxOf(1, base * regenerationPercent / 100)

    /**
     * Ticks needed to fill are rounded up: max 100, current 90, perTick 3 gives 4. Comparing first
     * keeps the Long-to-Int conversion small.
     */
    private fun restore(ticks: Long, current: Int, max: Int, perTick: Int): Int =
        if (ticks >= (max - current + perTick - 1) / perTick) max else current + ticks.toInt() * perTick

    /**
     * Battle catch-up runs first so advance sees the battle's current status.
     */
    fun reconcile(state: GameState, now: Long): GameState =
        advance(
            PopulationEngine.advance(TravelEngine.advance(BattleClock.catchUp(state, now), now), now),
            now
        )
}

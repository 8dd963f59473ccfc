/*
 * Equip and unequip each return a new GameState, or the given state unchanged when there is no
 * hero, a journey is set or a battle is ACTIVE. Equipment maps are built through Specialization,
 * and keepResources then clamps current resources to the new maxima.
 */
package com.calvelix.game

/**
 * Управление снаряжением. Действия блокируются в пути и во время активного боя,
 * а смена снаряжения сохраняет текущий запас здоровья и маны в пределах новых максимумов.
 */
object InventoryEngine {
    /**
     * This can only lower values: health 110 with a new max of 100 becomes 100, while 80 stays 80.
     * regenAt is reset, and mana is null for heroes that do not use mana.
     */
    private fun Hero.keepResources(next: Hero): Hero = next.copy(
        health = health.coerceAtMost(next.maxHealth),
        regenAt = 0L,
        mana = if (usesMana) mana.coerceAtMost(next.maxResource) else null
    )

    fun equip(state: GameState, itemId: String): GameState {
        val hero = state.hero ?: return state
        if (state.journey != null || state.battle?.status == BattleStatus.ACTIVE) return state
        val item = Items.find(itemId) ?: return state
        // A missing inventory entry counts as 0, so the hero must hold at least one copy.
        if ((hero.inventory[itemId] ?: 0) < 1 || !item.canEquip(hero) ||
            !Specialization.canPair(hero, item)
        ) return state
        val equipment = Specialization.equip(hero, item)
        return state.copy(hero = hero.keepResources(hero.copy(equipment = equipment)), journey = null)
    }

    fun unequip(state: GameState, slot: Slot): GameState {
        val hero = state.hero ?: return state
        if (state.journey != null || state.battle?.status == BattleStatus.ACTIVE) return state
        val equipment = hero.equipment - slot
        return state.copy(hero = hero.keepResources(Specialization.clean(hero.copy(equipment = equipment))), journey = null)
    }
}

/*
 * Takes items out of a hero's inventory without touching equipped copies. discard runs the
 * game-state checks first, then passes the work to remove.
 */
package com.calvelix.game

object BagActions {
    fun remove(h: Hero, id: String, count: Int): Hero {
        val owned = h.inventory[id] ?: 0
        val equipped = h.equipment.values.count { it == id }
        // Only unequipped copies may go. With 5 owned and 2 equipped, count must be 1 to 3. A
        // count of 0 or less throws IllegalArgumentException.
        require(count > 0 && count <= owned - equipped) { "Недостаточно свободных предметов." }
        val inv = h.inventory.toMutableMap()
        // Drops the key when none remain, so no zero counts are stored.
        if (owned == count) inv.remove(id) else inv[id] = owned - count
        return h.copy(inventory = inv)
    }

    fun discard(s: GameState, id: String, count: Int): GameState {
        // With no hero, the state comes back unchanged and no check runs.
        val h = s.hero ?: return s
        require(s.battle?.status != BattleStatus.ACTIVE && s.journey == null) { "Удаление доступно вне боя и перемещения." }
        require(Items.find(id) != null) { "Предмет не найден." }
        return s.copy(hero = remove(h, id, count))
    }
}

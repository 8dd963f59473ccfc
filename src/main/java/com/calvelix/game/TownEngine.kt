/*
 * Handles city actions: starting travel, moving one item between inventory and storage, and
 * selling one item. Each action returns the state unchanged unless a hero exists, is in the city,
 * is not journeying and has no active battle. One copy of an equipped id stays reserved, so only
 * the surplus moves. Deposits and withdrawals pass through QuestEngine hooks; sales do not.
 * weightText and chanceText format numbers with a comma decimal separator.
 */
package com.calvelix.game

import java.math.BigDecimal

object TownEngine {
    /**
     * Any destination other than CITY starts travel to ROAD.
     */
    fun travel(state: GameState, destination: Area, now: Long = System.currentTimeMillis()): GameState =
        TravelEngine.start(state, if (destination == Area.CITY) Place.CITY else Place.ROAD, now)

    /**
     * E.g. 3 held with one equipped gives 2; an equipped id missing from inventory gives -1, which
     * movable clamps to 0.
     */
    private fun available(h: Hero, id: String) = (h.inventory[id] ?: 0) - if (id in h.equipment.values) 1 else 0
    /**
     * Removes the key instead of storing zero, and a missing key also yields the map without it.
     */
    private fun Map<String, Int>.decrement(id: String) = if ((this[id] ?: 0) <= 1) this - id else this + (id to this.getValue(id) - 1)
    fun movable(h: Hero, id: String) = available(h, id).coerceAtLeast(0)

    fun deposit(state: GameState, id: String): GameState {
        val h = state.hero ?: return state
        // Storage stacks stop accepting at 1,000,000 of one id.
        if (state.journey != null || state.area != Area.CITY || state.battle?.status == BattleStatus.ACTIVE || available(h, id) <= 0 || (h.storage[id] ?: 0) >= 1_000_000) return state
        return QuestEngine.deposited(state.copy(hero = h.copy(inventory = h.inventory.decrement(id), storage = h.storage + (id to ((h.storage[id] ?: 0) + 1)))), id)
    }

    fun withdraw(state: GameState, id: String): GameState {
        val h = state.hero ?: return state; val item = Items.find(id) ?: return state
        // Withdrawal also needs the item's weight to fit within carrying capacity, and inventory
        // stacks cap at 1,000,000.
        if (state.journey != null || state.area != Area.CITY || state.battle?.status == BattleStatus.ACTIVE || (h.storage[id] ?: 0) <= 0 || (h.inventory[id] ?: 0) >= 1_000_000 || h.carriedWeight + item.weightGrams > h.carryingCapacity) return state
        return QuestEngine.withdrawn(state.copy(hero = h.copy(inventory = h.inventory + (id to ((h.inventory[id] ?: 0) + 1)), storage = h.storage.decrement(id))), id)
    }

    fun sell(state: GameState, id: String): GameState {
        val h = state.hero ?: return state; val item = Items.find(id) ?: return state
        // Refuses the sale when adding the sell price would pass the gold cap, keeping the
        // addition within Long range.
        if (state.journey != null || state.area != Area.CITY || state.battle?.status == BattleStatus.ACTIVE || available(h, id) <= 0 || h.gold > 9_223_372_036_854_774_807L - item.sellPrice) return state
        return state.copy(hero = h.copy(inventory = h.inventory.decrement(id), gold = h.gold + item.sellPrice))
    }
}

fun weightText(grams: Long): String {
    // Scale 3 turns grams into kilograms: 1500 gives 1,5 кг, and 10000 strips to 1E+1 but
    // toPlainString prints 10.
    val kg = BigDecimal.valueOf(grams, 3).stripTrailingZeros().toPlainString()
    return "${kg.replace('.', ',')} кг"
}

fun weightText(grams: Int): String = weightText(grams.toLong())

/**
 * Basis points at scale 2 give percent: 1250 becomes 12,5% and 500 becomes 5%.
 */
fun chanceText(basisPoints: Int): String =
    "${BigDecimal.valueOf(basisPoints.toLong(), 2).stripTrailingZeros().toPlainString().replace('.', ',')}%"

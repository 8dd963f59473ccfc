/*
 * Keeps a mob list per place, with respawn timers, inside GameState. population falls back to nine
 * default slots when a place has nothing stored. defeated puts the battle's slot on cooldown and
 * stores the list, and advance replaces any slot whose timer has passed with a fresh MobSpawn.
 */
package com.calvelix.game

object PopulationEngine {
    val places = listOf(Place.CAMP, Place.ROAD, Place.FOREST, Place.RUINS, Place.BRIDGE, Place.MARSH, Place.QUARRY, Place.BELFRY, Place.WASTES, Place.RIFT, Place.CITADEL)
    fun species(place: Place) = when (place) {
        Place.CAMP -> listOf(Enemy.RAT, Enemy.CROW, Enemy.HOUND)
        Place.ROAD -> listOf(Enemy.HOUND, Enemy.GUARD, Enemy.KNIGHT)
        Place.FOREST -> listOf(Enemy.BOAR, Enemy.WRAITH, Enemy.ANCIENT)
        Place.RUINS -> listOf(Enemy.SCAVENGER, Enemy.CULTIST, Enemy.SENTINEL)
        Place.BRIDGE -> listOf(Enemy.BONE_COLLECTOR, Enemy.DROWNED, Enemy.TOLLKEEPER)
        Place.MARSH -> listOf(Enemy.MARSH_SCAVENGER, Enemy.MIST_WITCH, Enemy.BOG_ANCIENT)
        Place.QUARRY -> listOf(Enemy.MINER, Enemy.OVERSEER, Enemy.IRON_IDOL)
        Place.BELFRY -> listOf(Enemy.BELL_RINGER, Enemy.ASH_SINGER, Enemy.SILENCE_WARDEN)
        Place.WASTES -> listOf(Enemy.ASH_STALKER, Enemy.CINDER_SEER, Enemy.SCORCHED_KNIGHT)
        Place.RIFT -> listOf(Enemy.RIFT_HUNTER, Enemy.VOID_ORACLE, Enemy.CHAIN_GIANT)
        Place.CITADEL -> listOf(Enemy.BLACK_SENTINEL, Enemy.BLOOD_CONFESSOR, Enemy.OATH_DEVOURER)
        else -> emptyList()
    }
    /**
     * Past RUINS the delay grows by 30_000 per depth above 4, so MARSH at depth 5 gets 150_000 and
     * CITADEL at depth 10 gets 300_000.
     */
    fun cooldown(place: Place): Long = when (place) {
        Place.CAMP -> 30_000
        Place.ROAD -> 45_000
        Place.FOREST -> 60_000
        Place.RUINS -> 90_000
        else -> 120_000 + ((place.depth - 4).coerceAtLeast(0) * 30_000L)
    }
    fun population(state: GameState, place: Place = state.currentPlace) = state.populations[place] ?: run {
        val list = species(place)
        // The default list is not saved here. Slot i gets species i % 3, so the three species
        // repeat in order across the nine slots.
        if (list.isEmpty()) emptyList() else List(9) { MobSpawn(list[it % 3]) }
    }
    /**
     * Only places already stored in populations are touched. A slot with readyAt <= 0 counts as
     * alive, and one with now still before readyAt keeps waiting.
     */
    fun advance(state: GameState, now: Long): GameState {
        val updated = state.populations.mapValues { (place, spawns) ->
            spawns.mapIndexed { index, spawn ->
                if (spawn.readyAt <= 0 || now < spawn.readyAt) spawn
                // Respawned mobs beyond the first three slots rotate their species by generation
                else { val rotated = if (index < 3) index else (index + spawn.generation) % 3; MobSpawn(species(place)[rotated], generation = spawn.generation) }
            }
        }
        return if (updated == state.populations) state else state.copy(populations = updated)
    }
    fun defeated(state: GameState, now: Long): GameState {
        val battle = state.battle ?: return state
        val slot = battle.mobSlot ?: return state
        val place = state.currentPlace
        val spawns = population(state).toMutableList()
        if (slot < 0) return state
        // A nonzero readyAt means the slot is already cooling down, so a repeated defeat leaves
        // the state unchanged.
        if (slot >= spawns.size || spawns[slot].readyAt != 0L) return state
        // coerceAtLeast(1) keeps readyAt positive because advance treats readyAt <= 0 as alive.
        // For example, a CAMP defeat at now 0 gives readyAt 30_001.
        spawns[slot] = spawns[slot].copy(readyAt = now.coerceAtLeast(1) + cooldown(place), generation = (spawns[slot].generation + 1) % 3)
        return state.copy(populations = state.populations + (place to spawns))
    }
}

/*
 * Times and schedules moves between neighbouring places. start and returnAfterBattle check the
 * state and, if allowed, attach a Journey that arrives at now plus the summed route edge times.
 * advance later moves the area and place to the destination once now reaches arrivesAt, and clears
 * the journey. These three return the given state unchanged when a guard fails rather than
 * throwing.
 */
package com.calvelix.game

import kotlin.math.roundToLong

object TravelEngine {
    private const val outerBaseMillis = 2_000.0

    /**
     * Grows the 2000 ms base by 1.5 for each level above 1: depth 3 gives 2000 × 1.5 × 1.5 = 4500
     * ms. Depths outside 1..20 throw.
     */
    fun outerStepMillis(depth: Int): Long {
        require(depth in 1..20)
        val value = (1 until depth).fold(outerBaseMillis) { millis, _ -> millis * 1.5 }
        return value.roundToLong()
    }

    /**
     * Adds the edge time of each consecutive pair on the route; a path with fewer than two places
     * gives 0.
     */
    fun duration(from: Place, to: Place): Long = WorldRoutes.path(from, to).zipWithNext().sumOf { (a, b) -> WorldRoutes.edgeMillis(a, b) }

    fun start(state: GameState, destination: Place, now: Long): GameState {
        if (state.dungeon != null || destination in DungeonSite.interiors) return state
        val origin = state.currentPlace
        if (destination !in WorldRoutes.neighbours(origin)) return state
        val hero = state.hero
        if (hero == null || state.journey != null) return state
        if (state.battle?.status == BattleStatus.ACTIVE || now <= 0L) return state
        val duration = duration(origin, destination)
        // A zero total means there is nothing to travel. The second test keeps now + duration from
        // overflowing Long.
        if (duration == 0L || now > Long.MAX_VALUE - duration) return state
        return state.copy(journey = Journey(origin, destination, now, now + duration))
    }

    fun returnAfterBattle(state: GameState, now: Long): GameState {
        if (state.hero == null || state.dungeon != null || state.journey != null || now <= 0L) return state
        if (state.battle?.status !in listOf(BattleStatus.DEFEAT, BattleStatus.RETREATED)) return state
        val duration = duration(state.currentPlace, Place.CITY)
        if (duration <= 0L || now > Long.MAX_VALUE - duration) return state
        return state.copy(journey = Journey(state.currentPlace, Place.CITY, now, now + duration, true))
    }

    fun advance(state: GameState, now: Long): GameState {
        val journey = state.journey ?: return state
        if (now < journey.arrivesAt) return state
        return state.copy(area = journey.to.area, place = journey.to, journey = null)
    }
}

/**
 * An explicit place wins; otherwise the area picks one, with OUTSKIRTS mapping to ROAD.
 */
val GameState.currentPlace: Place
    get() = place ?: when (area) {
        Area.CITY -> Place.CITY
        Area.CAMP -> Place.CAMP
        Area.FOREST -> Place.FOREST
        Area.OUTSKIRTS -> Place.ROAD
        Area.RUINS -> Place.RUINS
        Area.CRYPT -> Place.CRYPT
        Area.BRIDGE -> Place.BRIDGE
        Area.MARSH -> Place.MARSH
        Area.QUARRY -> Place.QUARRY
        Area.BELFRY -> Place.BELFRY
        Area.WASTES -> Place.WASTES
        Area.RIFT -> Place.RIFT
        Area.CITADEL -> Place.CITADEL
        Area.FORGE -> Place.FORGE
        Area.ABYSS -> Place.ABYSS
    }

package com.calvelix.game

/** The map: which places connect to which. Routes are found over this graph by BFS. */
object WorldRoutes {
    val town = listOf(Place.CITY, Place.WATCH, Place.STORAGE, Place.MERCHANT, Place.MENTORS)

    fun neighbours(place: Place): List<Place> = when {
        // The town is walkable among itself and opens onto the Camp and the Road.
        place in town -> town.filter { it != place } + listOf(Place.CAMP, Place.ROAD)
        place == Place.CAMP -> listOf(Place.CITY)
        place == Place.ROAD -> listOf(Place.CITY, Place.FOREST)
        place == Place.FOREST -> listOf(Place.ROAD, Place.RUINS, Place.GATE)
        place == Place.GATE -> listOf(Place.FOREST, Place.CRYPT)
        place == Place.RUINS -> listOf(Place.FOREST, Place.BRIDGE)
        place == Place.BRIDGE -> listOf(Place.RUINS, Place.MARSH)
        place == Place.MARSH -> listOf(Place.BRIDGE, Place.QUARRY, Place.BELFRY)
        place == Place.QUARRY -> listOf(Place.MARSH, Place.BELFRY, Place.FORGE_GATE)
        place == Place.BELFRY -> listOf(Place.MARSH, Place.QUARRY, Place.WASTES)
        place == Place.WASTES -> listOf(Place.BELFRY, Place.RIFT)
        place == Place.RIFT -> listOf(Place.WASTES, Place.CITADEL, Place.ABYSS_GATE)
        place == Place.CITADEL -> listOf(Place.RIFT)
        place == Place.FORGE_GATE -> listOf(Place.QUARRY, Place.FORGE)
        place == Place.FORGE -> listOf(Place.FORGE_GATE)
        place == Place.ABYSS_GATE -> listOf(Place.RIFT, Place.ABYSS)
        place == Place.ABYSS -> listOf(Place.ABYSS_GATE)
        place == Place.CRYPT -> listOf(Place.GATE)
        else -> emptyList()
    }

    /** Neighbours that are not dungeon interiors. From inside the town the only exits are
     *  the Camp and the Road. */
    fun exits(place: Place): List<Place> {
        if (place in town) return listOf(Place.CAMP, Place.ROAD)
        return neighbours(place).filter { it !in DungeonSite.interiors }
    }

    /** Shortest route by BFS, `from` and `to` both included; empty if unreachable. */
    fun path(from: Place, to: Place): List<Place> {
        // The loop only returns when `to` turns up as a neighbour, so a route to the same place is
        // handled here.
        if (from == to) return listOf(from)
        val queue = ArrayDeque<List<Place>>()
        val seen = mutableSetOf(from)
        queue.add(listOf(from))
        while (queue.isNotEmpty()) {
            val route = queue.removeFirst()
            for (next in neighbours(route.last())) {
                if (next == to) return route + next
                // A place is marked seen when first queued, so each is expanded once and the first
                // route found is a shortest one. The target is returned before marking, so it
                // never enters the queue.
                if (seen.add(next)) queue.add(route + next)
            }
        }
        return emptyList()
    }

    /** The next single step toward `to`, or null. */
    fun nextStep(from: Place, to: Place): Place? =
        if (from == to) from else path(from, to).getOrNull(1)

    /** Real time for one step between adjacent places: 1s inside the town, 2s to or from
     *  the Camp, otherwise by the deeper place's depth (at least 1). */
    fun edgeMillis(from: Place, to: Place): Long {
        // Throws IllegalArgumentException unless the places are adjacent, so this prices one edge,
        // never a whole route.
        require(to in neighbours(from))
        return when {
            from in town && to in town -> 1_000L
            from == Place.CAMP || to == Place.CAMP -> 2_000L
            else -> TravelEngine.outerStepMillis(maxOf(from.depth, to.depth).coerceAtLeast(1))
        }
    }
}

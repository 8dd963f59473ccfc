package com.calvelix.game

object WorldContent {
    fun enemies(state: GameState): List<Enemy> {
        val base = PopulationEngine.species(state.currentPlace)
        // A pending subclass trial adds the trial shade to the forest.
        val trial = if (state.currentPlace == Place.FOREST) {
            // A null hero adds no shade, and outside the forest nothing is added.
            if (state.hero?.subclassTrial != null) listOf(Enemy.TRIAL_SHADE) else emptyList()
        } else emptyList()
        return base + trial
    }
}

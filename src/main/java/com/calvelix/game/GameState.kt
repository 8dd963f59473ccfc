package com.calvelix.game

/**
 * Every field has a default, so GameState() means a new game with no hero.
 */
data class GameState(
    val hero: Hero? = null,
    val battle: Battle? = null,
    val area: Area = Area.CITY,
    val place: Place? = null,
    val journey: Journey? = null,
    val quests: QuestProgress = QuestProgress(),
    val populations: Map<Place, List<MobSpawn>> = emptyMap(),
    val dungeon: DungeonRun? = null,
    val command: GameCommand? = null
)

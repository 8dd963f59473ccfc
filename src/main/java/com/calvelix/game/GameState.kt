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
) {
    /**
     * A state keeps no combatant apart from its battle, so clearing one changes nothing else.
     */
    fun copy(hero: Hero? = this.hero, battle: Battle? = this.battle, combatant: Nothing?): GameState =
        copy(hero = hero, battle = battle)
}

// The same values under the names the engines call them by, in the form of their JVM accessors.
fun getCurrentPlace(state: GameState) = state.currentPlace
fun getCombatSlots(state: GameState) = state.combatSlots
fun combatSkill(state: GameState, index: Int) = state.combatSkill(index)

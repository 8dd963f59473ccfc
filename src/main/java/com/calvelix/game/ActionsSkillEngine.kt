/*
 * Forwards skill actions to GameCommands.request by command name and returns its GameState.
 */
package com.calvelix.game

object ActionsSkillEngine {
    fun learn(state: GameState, index: Int): GameState = GameCommands.request(state, "learn", "skill" to index)
    /**
     * skill may be null and is passed on as is.
     */
    fun equip(state: GameState, slot: Int, skill: Int?): GameState =
        GameCommands.request(state, "skillEquip", "slot" to slot, "skill" to skill)
    fun reset(state: GameState): GameState = GameCommands.request(state, "skillReset")
}

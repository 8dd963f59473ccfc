/*
 * Turns dungeon actions into named requests to GameCommands.request, each returning the GameState
 * it yields.
 */
package com.calvelix.game

object ActionsDungeonEngine {
    /**
     * The pass is sent by its enum name.
     */
    fun enter(state: GameState, pass: DungeonPass, ticket: Boolean): GameState =
        GameCommands.request(state, "dungeonEnter", "pass" to pass.name, "ticket" to ticket)
    fun startRoom(state: GameState): GameState = GameCommands.request(state, "dungeonRoom")
    fun leave(state: GameState): GameState = GameCommands.request(state, "dungeonLeave")
}

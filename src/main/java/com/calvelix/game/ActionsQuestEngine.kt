/*
 * Forwards quest and merchant actions to GameCommands.request and returns its GameState.
 */
package com.calvelix.game

object ActionsQuestEngine {
    fun accept(state: GameState): GameState = GameCommands.request(state, "questAccept")
    /**
     * skipTutorial defaults to false and is sent as skip.
     */
    fun claim(state: GameState, skipTutorial: Boolean = false): GameState =
        GameCommands.request(state, "questClaim", "skip" to skipTutorial)
    fun inspectMerchant(state: GameState): GameState = GameCommands.request(state, "inspect")
}

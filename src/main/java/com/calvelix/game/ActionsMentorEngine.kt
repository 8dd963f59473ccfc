/*
 * Maps mentor and trial steps to GameCommands.request commands and returns the resulting
 * GameState; class and subclass are sent by enum name.
 */
package com.calvelix.game

object ActionsMentorEngine {
    fun accept(state: GameState, type: HeroClass): GameState =
        GameCommands.request(state, "mentorAccept", "class" to type.name)

    /**
     * Claim and cancel send no arguments beyond the command name.
     */
    fun claim(state: GameState): GameState = GameCommands.request(state, "mentorClaim")
    fun cancel(state: GameState): GameState = GameCommands.request(state, "mentorCancel")
    fun acceptTrial(state: GameState, subclass: Subclass): GameState =
        GameCommands.request(state, "trialAccept", "subclass" to subclass.name)

    fun claimTrial(state: GameState): GameState = GameCommands.request(state, "trialClaim")
}

/*
 * Forwards deposit, withdraw and sell of an item id to GameCommands.request and returns its
 * GameState.
 */
package com.calvelix.game

object ActionsTownEngine {
    fun deposit(state: GameState, id: String): GameState = GameCommands.request(state, "deposit", "id" to id)
    fun withdraw(state: GameState, id: String): GameState = GameCommands.request(state, "withdraw", "id" to id)
    fun sell(state: GameState, id: String): GameState = GameCommands.request(state, "sell", "id" to id)
}

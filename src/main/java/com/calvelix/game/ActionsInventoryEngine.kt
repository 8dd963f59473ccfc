/*
 * Maps equip and unequip to GameCommands.request; items are sent by id and slots by enum name.
 */
package com.calvelix.game

object ActionsInventoryEngine {
    fun equip(state: GameState, itemId: String): GameState =
        GameCommands.request(state, "equip", "id" to itemId)
    fun unequip(state: GameState, slot: Slot): GameState =
        GameCommands.request(state, "unequip", "slot" to slot.name)
}

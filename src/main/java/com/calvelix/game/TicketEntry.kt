/*
 * Pairs a DungeonPass with an integer chance value.
 */
package com.calvelix.game

data class TicketEntry(val pass: DungeonPass, val chance: Int)

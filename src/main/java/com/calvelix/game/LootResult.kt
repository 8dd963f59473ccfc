/*
 * Holds the items and dungeon passes that one loot roll produced.
 */
package com.calvelix.game

data class LootResult(val items:List<Item>, val tickets:List<DungeonPass>)

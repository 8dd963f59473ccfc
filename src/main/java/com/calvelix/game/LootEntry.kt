/*
 * Pairs an item with its drop chance, compared against a draw below 10,000.
 */
package com.calvelix.game

data class LootEntry(val item:Item, val chance:Int)

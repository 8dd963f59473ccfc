/*
 * Two dungeon difficulty levels, each with a display title and an entry fee.
 */
package com.calvelix.game

enum class DungeonDifficulty(val title: String, val fee: Long) {
    EASY("Лёгкая", 100), MEDIUM("Средняя", 250)
}

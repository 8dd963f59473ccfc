/*
 * Four dungeon affixes, each with a display title.
 */
package com.calvelix.game

enum class DungeonAffix(val title: String) {
    VIGOR("Неупокоенные"), FURY("Яростные"), ARMOR("Каменная кожа"), FAMINE("Угасание")
}

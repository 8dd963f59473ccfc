/*
 * Lists the three quests, each paired with its Russian display title.
 */
package com.calvelix.game

enum class QuestId(val title: String) {
    HOUNDS("Шорох за воротами"),
    SUPPLIES("Запас на дорогу"),
    GUARDS("Погасший караул")
}

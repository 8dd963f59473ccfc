/*
 * Names the equipment slot kinds, each with a Russian display title.
 */
package com.calvelix.game

enum class Slot(val title: String) {
    WEAPON("Оружие"),
    OFF_HAND("Вторая рука"),
    HELMET("Шлем"),
    SHOULDERS("Наплечники"),
    ARMOR("Доспех"),
    BOOTS("Сапоги"),
    TALISMAN("Талисман"),
    CONSUMABLE("Зелья")
}

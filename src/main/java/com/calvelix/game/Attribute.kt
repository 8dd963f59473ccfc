/*
 * Six hero attributes with display titles. value() reads each one's current number from a Hero,
 * and its when covers all six.
 */
package com.calvelix.game

enum class Attribute(val title: String) {
    STRENGTH("Сила"), AGILITY("Ловкость"), INTELLECT("Интеллект"), ENDURANCE("Выносливость"),
    ACCURACY("Точность"), LUCK("Удача");
    fun value(h: Hero) = when (this) {
        STRENGTH -> h.strength; AGILITY -> h.agility; INTELLECT -> h.intellect; ENDURANCE -> h.endurance
        ACCURACY -> h.accuracy; LUCK -> h.luck
    }
}

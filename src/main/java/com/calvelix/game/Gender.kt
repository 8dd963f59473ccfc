/*
 * Player gender, each value carrying a display title.
 */
package com.calvelix.game

enum class Gender(val title: String) {
    MALE("Мужской"), FEMALE("Женский")
}

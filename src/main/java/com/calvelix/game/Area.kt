/*
 * Lists the game's areas, each with a Russian display title; reordering the constants changes
 * their ordinal values and compareTo results.
 */
package com.calvelix.game

enum class Area(val title: String) {
    CITY("Последний очаг"),
    OUTSKIRTS("Пепельная дорога"),
    CAMP("Лагерь у ворот"),
    FOREST("Мёртвый бор"),
    RUINS("Пограничные руины"),
    CRYPT("Склеп погасших клятв"),
    BRIDGE("Костяная переправа"),
    MARSH("Топи забвения"),
    QUARRY("Чернорудные выработки"),
    BELFRY("Безмолвная колокольня"),
    WASTES("Пепельные пустоши"),
    RIFT("Разлом скорби"),
    CITADEL("Преддверие Чёрной цитадели"),
    FORGE("Кузня цепей"),
    ABYSS("Собор разлома")
}

/*
 * Each location is an enum constant with a display title, a screen key, an Area and a numeric
 * depth. The city places all have depth 0 and CAMP has -1. Depths are not unique: RUINS and GATE
 * both use 3, and CRYPT and BRIDGE both use 4.
 */
package com.calvelix.game

/**
 * PopulationEngine.cooldown reads depth for every place that has no explicit case, so editing a
 * depth here changes that place's respawn delay.
 */
enum class Place(val title: String, val screen: String, val area: Area, val depth: Int) {
    CITY("Последний очаг", "city", Area.CITY, 0), WATCH("Сторожка Варны", "watch", Area.CITY, 0), STORAGE("Склад убежища", "storage", Area.CITY, 0), MERCHANT("Лавка скупщика", "merchant", Area.CITY, 0), MENTORS("Двор наставников", "mentors", Area.CITY, 0),
    CAMP("Лагерь у ворот", "enemies", Area.CAMP, -1), ROAD("Пепельная дорога", "enemies", Area.OUTSKIRTS, 1), FOREST("Мёртвый бор", "enemies", Area.FOREST, 2), RUINS("Пограничные руины", "enemies", Area.RUINS, 3), GATE("Привратник склепа", "dungeon", Area.CRYPT, 3), CRYPT("Склеп погасших клятв", "dungeon", Area.CRYPT, 4),
    BRIDGE("Костяная переправа", "enemies", Area.BRIDGE, 4), MARSH("Топи забвения", "enemies", Area.MARSH, 5), QUARRY("Чернорудные выработки", "enemies", Area.QUARRY, 6), BELFRY("Безмолвная колокольня", "enemies", Area.BELFRY, 7),
    WASTES("Пепельные пустоши", "enemies", Area.WASTES, 8), RIFT("Разлом скорби", "enemies", Area.RIFT, 9), CITADEL("Преддверие Чёрной цитадели", "enemies", Area.CITADEL, 10),
    FORGE_GATE("Врата Кузни цепей", "dungeon", Area.FORGE, 7), FORGE("Кузня цепей", "dungeon", Area.FORGE, 8),
    ABYSS_GATE("Врата Собора разлома", "dungeon", Area.ABYSS, 10), ABYSS("Собор разлома", "dungeon", Area.ABYSS, 11)
}

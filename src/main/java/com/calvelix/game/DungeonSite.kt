/*
 * Lists the three ruins with their gate and interior places, minimum level and two entry fees.
 * CRYPT takes its rooms and enemies from DungeonEngine, while the others build theirs here. A
 * site's passes are found by matching each DungeonPass site back to it.
 */
package com.calvelix.game

/** Three independent ruins: gate room, interior, minimal level and entry fee. */
enum class DungeonSite(val title: String, val minLevel: Int, val gate: Place, val inside: Place, val easyFee: Long, val mediumFee: Long) {
    CRYPT("Склеп погасших клятв", 20, Place.GATE, Place.CRYPT, 100L, 250L),
    FORGE("Кузня цепей", 35, Place.FORGE_GATE, Place.FORGE, 350L, 800L),
    ABYSS("Собор разлома", 50, Place.ABYSS_GATE, Place.ABYSS, 700L, 1600L);

    val rooms: List<String> get() = when (this) {
        CRYPT -> DungeonEngine.rooms
        FORGE -> listOf("Ржавая проходная", "Угольный спуск", "Цепная галерея", "Склад кандалов", "Литейный двор", "Печь обетов", "Зал закалки", "Мост над горном", "Камера остывания", "Трон Кузнеца цепей")
        ABYSS -> listOf("Разбитый притвор", "Порог эха", "Галерея трещин", "Часовня теней", "Пепельный хор", "Лестница утраты", "Зал незримых", "Мост скорби", "Кельи без имён", "Чёрная ризница", "Колодец звёзд", "Предалтарье", "Печать последней двери", "Сердце разлома")
    }

    val enemies: List<Enemy> get() = when (this) {
        CRYPT -> DungeonEngine.enemies
        else -> rooms.indices.map { index -> when {
            index == rooms.lastIndex -> if (this == FORGE) Enemy.FORGE_BOSS else Enemy.ABYSS_BOSS
            index % 3 == 2 -> if (this == FORGE) Enemy.FORGE_MAGE else Enemy.ABYSS_MAGE
            else -> if (this == FORGE) Enemy.FORGE_GUARD else Enemy.ABYSS_GUARD
        } }
    }

    val passes: List<DungeonPass> get() = DungeonPass.entries.filter { it.site == this }
    /**
     * Only names ending in ASH or IRON are kept, one EASY and one MEDIUM per site, so EMBER and
     * HUNGER passes are left out.
     */
    val paidPasses: List<DungeonPass> get() = passes.filter { it.name.endsWith("ASH") || it.name.endsWith("IRON") }
    fun fee(pass: DungeonPass) = if (pass.strong) mediumFee else easyFee

    companion object {
        val interiors: List<Place> get() = entries.map { it.inside }
        /**
         * Returns null for a place that is neither the gate nor the interior of any site.
         */
        fun at(place: Place) = entries.firstOrNull { it.gate == place || it.inside == place }
    }
}

/*
 * Defines the five hero classes, each with display texts and base health, strength, agility and
 * intellect. The other per-class traits (endurance, resource kind and name, damage type) are
 * derived with when over the constant, so they hold no state. skills() builds the class's fixed
 * three-skill list, then rescales each cost for the class's resource and stamps every skill with
 * the class damage type, so callers get finished skills.
 */
package com.calvelix.game

enum class HeroClass(
    val title: String,
    val description: String,
    val branches: String,
    val health: Int,
    val strength: Int,
    val agility: Int,
    val intellect: Int,
) {
    /**
     * Constructor order is title, description, branches, health, strength, agility, intellect, so
     * WARRIOR gets 120 health, 8 strength, 4 agility and 3 intellect.
     */
    WARRIOR("Воин", "Закалён в ближнем бою. Принимает удары и защищает союзников.", "Щитовик / Мечник", 120, 8, 4, 3),
    MAGE("Маг", "Подчиняет опасные силы, поражает врагов и сковывает их волю.", "Стихийник / Проклинатель", 75, 2, 4, 9),
    RANGER("Следопыт", "Выслеживает добычу, ставит ловушки и наносит точные удары.", "Стрелок / Ловчий", 90, 4, 8, 3),
    ACOLYTE("Послушник", "Исцеляет союзников, возводит защиту и карает противников.", "Жрец / Инквизитор", 95, 3, 4, 8),
    /**
     * NOVICE has an empty branches string and an even 4 in every attribute.
     */
    NOVICE("Без класса", "Путник, ещё не выбравший ремесло.", "", 90, 4, 4, 4);

    /** Выносливость класса. */
    val endurance: Int
        get() = when (this) {
            WARRIOR -> 8
            RANGER -> 5
            ACOLYTE -> 6
            MAGE -> 3
            NOVICE -> 4
        }

    /** Использует ли класс ману как ресурс. */
    val usesMana: Boolean get() = this == MAGE || this == ACOLYTE

    /**
     * MAGE and ACOLYTE fall through to else, which matches usesMana, so the classes that use mana
     * are exactly the ones named Мана.
     */
    val resourceName: String get() = when (this) {
        RANGER -> "Азарт"
        WARRIOR -> "Ярость"
        NOVICE -> "Решимость"
        else -> "Мана"
    }

    /** Главное оружие класса — его тип урона. */
    val damageType: DamageType get() = when (this) {
        WARRIOR -> DamageType.MELEE
        NOVICE -> DamageType.MELEE
        RANGER -> DamageType.RANGED
        MAGE, ACOLYTE -> DamageType.MAGIC
    }

    /** Навыки класса с ценой, пересчитанной под ресурс класса, и его типом урона. */
    fun skills(): List<Skill> {
        // The when lists every constant with no else, so adding a class will not compile until it
        // gets a branch here, just as in endurance and damageType.
        val base = when (this) {
            WARRIOR -> listOf(
                Skill("Рубящий удар", "18 урона.", 0, power = 18),
                Skill("Раскол", "32 урона.", 3, power = 32),
                Skill(
                    "Стальная стойка",
                    "10 урона. Снижает ответный урон на 70%.",
                    2,
                    power = 10,
                    guard = true,
                ),
            )
            MAGE -> listOf(
                Skill("Искра", "20 урона.", 0, power = 20),
                Skill("Пепельное пламя", "38 урона.", 3, power = 38),
                Skill(
                    "Ледяной покров",
                    "12 урона. Снижает ответный урон на 70%.",
                    2,
                    power = 12,
                    guard = true,
                ),
            )
            RANGER -> listOf(
                Skill("Точный выстрел", "19 урона.", 0, power = 19),
                Skill("Пробивающая стрела", "35 урона.", 3, power = 35),
                Skill(
                    "Отступающий выстрел",
                    "13 урона. Снижает ответный урон на 70%.",
                    2,
                    power = 13,
                    guard = true,
                ),
            )
            ACOLYTE -> listOf(
                Skill("Кара", "17 урона.", 0, power = 17),
                Skill("Печать возмездия", "31 урона.", 3, power = 31),
                Skill("Обряд восстановления", "Восстанавливает до 28 здоровья. Враг затем атакует.", 3, heal = 28),
            )
            NOVICE -> listOf(
                Skill("Выпад", "", 0, power = 10),
                Skill("Подсечка", "", 2, power = 14, guard = true),
                Skill("Перевязка", "", 2, heal = 14),
            )
        }
        // Базовая цена умножается на множитель ресурса класса: 6 для маны, 10 для остальных.
        val costScale = if (usesMana) 6 else 10
        // copy keeps every other field and replaces only cost and kind, so Раскол costs 3 × 10 =
        // 30, Пепельное пламя costs 3 × 6 = 18, and zero-cost skills stay free.
        return base.map { it.copy(cost = it.cost * costScale, kind = damageType) }
    }
}

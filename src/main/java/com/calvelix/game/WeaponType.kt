/*
 * Lists the weapon kinds, each with a display title, and maps each kind to a zero-cost basic skill
 * whose multiplier and damage type depend on the weapon.
 */
package com.calvelix.game

enum class WeaponType(val title: String) {
    SWORD("Меч"),
    STAFF("Посох"),
    BOW("Лук"),
    CENSER("Кадило"),
    GREATSWORD("Двуручный меч"),
    DAGGER("Кинжал"),
    LONG_STAFF("Длинный посох"),
    MACE("Булава"),
    GREATMACE("Двуручная булава"),
    WAND("Жезл");

    /**
     * Builds a new Skill on each call; the when covers all ten constants with no else, so a new
     * constant must get a case here to compile.
     */
    fun basicSkill(): Skill = when (this) {
        GREATSWORD -> Skill("Тяжёлый замах", "", cost = 0, multiplier = 24)
        DAGGER -> Skill("Укол кинжалом", "", cost = 0, multiplier = 16)
        // Paired weapons share one skill: MACE and GREATMACE both get multiplier 21.
        MACE, GREATMACE -> Skill("Дробящий удар", "", cost = 0, multiplier = 21)
        LONG_STAFF, WAND -> Skill("Магический импульс", "", cost = 0, multiplier = 20, damageType = DamageType.MAGIC)
        SWORD -> Skill("Рубящий удар", "", cost = 0, multiplier = 18)
        STAFF -> Skill("Искра", "", cost = 0, multiplier = 20, damageType = DamageType.MAGIC)
        BOW -> Skill("Точный выстрел", "", cost = 0, multiplier = 19, damageType = DamageType.RANGED)
        CENSER -> Skill("Кара", "", cost = 0, multiplier = 17, damageType = DamageType.MAGIC)
    }
}

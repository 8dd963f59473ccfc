/*
 * Builds the fixed master skill roster for each hero class: forClass picks a per-class list, and
 * skill expands each short entry into a full Skill with an empty description and the class's
 * damage type. Each of the four trained classes gets six skills, two per level tier of 40, 50 and
 * 60, while NOVICE gets none.
 */
package com.calvelix.game

object MasterSkills {
    /**
     * A fresh list is built on every call. Within each class the entries run from level 40 to
     * level 60, in pairs.
     */
    fun forClass(type: HeroClass): List<Skill> = when (type) {
        HeroClass.WARRIOR -> listOf(
            skill(type, "Разлом строя", 40, 35, 55, effect = SkillEffect.EXPOSE, key = "war_break"),
            skill(type, "Стальная воля", 40, 25, passive = true, cooldown = 4, effect = SkillEffect.BARRIER, key = "war_laststand"),
            skill(type, "Кровавая расплата", 50, 40, 70, cooldown = 4, effect = SkillEffect.DRAIN, key = "war_rend"),
            skill(type, "Сбросить оковы", 50, 20, passive = true, effect = SkillEffect.PURIFY, key = "common_unbroken"),
            skill(type, "Приговор палача", 60, 55, 100, cooldown = 4, effect = SkillEffect.PIERCE, key = "war_cleave"),
            skill(type, "Живой бастион", 60, 45, heal = 65, passive = true, cooldown = 5, effect = SkillEffect.BARRIER, key = "war_stance")
        )
        HeroClass.MAGE -> listOf(
            skill(type, "Пепельная метка", 40, 35, 55, effect = SkillEffect.DOT, key = "mag_ember"),
            skill(type, "Призма сумрака", 40, 30, passive = true, cooldown = 4, effect = SkillEffect.BARRIER, key = "mag_cover"),
            skill(type, "Разрушение печати", 50, 40, 75, effect = SkillEffect.EXPOSE, key = "mag_rift"),
            skill(type, "Чистый огонь", 50, 25, heal = 25, passive = true, effect = SkillEffect.PURIFY, key = "common_focus"),
            skill(type, "Падение звезды", 60, 60, 110, cooldown = 4, effect = SkillEffect.PIERCE, key = "mag_flame"),
            skill(type, "Ледяная тюрьма", 60, 45, 45, passive = true, cooldown = 4, effect = SkillEffect.WEAKEN, key = "mag_frost")
        )
        HeroClass.RANGER -> listOf(
            skill(type, "Стрела чёрной желчи", 40, 30, 52, effect = SkillEffect.DOT, key = "ran_poison"),
            skill(type, "Укрытие в тени", 40, 20, passive = true, cooldown = 4, effect = SkillEffect.BARRIER, key = "ran_retreat"),
            skill(type, "Выстрел по сухожилиям", 50, 35, 65, effect = SkillEffect.WEAKEN, key = "ran_snare"),
            skill(type, "Полевая перевязка", 50, 25, heal = 40, passive = true, cooldown = 4, effect = SkillEffect.PURIFY, key = "nov_bandage"),
            skill(type, "Стрела затмения", 60, 50, 100, cooldown = 4, effect = SkillEffect.PIERCE, key = "ran_heart"),
            skill(type, "Отход с выстрелом", 60, 35, 45, passive = true, cooldown = 3, effect = SkillEffect.EXPOSE, key = "ran_pierce")
        )
        HeroClass.ACOLYTE -> listOf(
            skill(type, "Пепельный приговор", 40, 30, 50, effect = SkillEffect.EXPOSE, key = "aco_brand"),
            skill(type, "Покров веры", 40, 25, passive = true, cooldown = 4, effect = SkillEffect.BARRIER, key = "aco_ward"),
            skill(type, "Долг живых", 50, 40, 70, cooldown = 4, effect = SkillEffect.DRAIN, key = "aco_penance"),
            skill(type, "Отпущение ран", 50, 30, heal = 55, passive = true, cooldown = 4, effect = SkillEffect.PURIFY, key = "aco_heal"),
            skill(type, "Последняя литания", 60, 55, 95, cooldown = 4, effect = SkillEffect.PIERCE, key = "aco_smite"),
            skill(type, "Нерушимый завет", 60, 50, heal = 85, passive = true, cooldown = 5, effect = SkillEffect.BARRIER, key = "aco_seal")
        )
        // NOVICE has no master skills, so callers get an empty list rather than an error.
        HeroClass.NOVICE -> emptyList()
    }

    /**
     * The positional arguments are level, cost, then damage. Anything not named defaults to no
     * damage or heal, active use, cooldown 3 and no effect. For example, war_break (40, 35, 55,
     * EXPOSE) becomes a level 40 active skill that costs 35, deals 55, has cooldown 3 and uses the
     * warrior's damage type. Keys are passed through unchanged.
     */
    private fun skill(heroClass: HeroClass, name: String, level: Int, cost: Int, damage: Int = 0, heal: Int = 0, passive: Boolean = false, cooldown: Int = 3, effect: SkillEffect = SkillEffect.NONE, key: String) =
        Skill(name, "", cost, damage, heal, passive, heroClass.damageType, key, level, cooldown, effect)
}

/*
 * Builds the fixed skill list of each hero class, and every skill takes the class's damage type as
 * its school. The four fighting classes each get three skills with level values 10, 20 and 30, and
 * NOVICE gets an empty list.
 */
package com.calvelix.game

object ClassSkills {
    fun forClass(type: HeroClass): List<Skill> {
        val school = type.damageType
        return when (type) {
            // The positional numbers are level, cost and max, e.g. war_rend has level 10, cost 20
            // and max 28. Guard skills pass guard instead of max, so their max stays 0.
            HeroClass.WARRIOR -> listOf(
                skill(school, "war_rend", "Рваная рана", 10, 20, 28, cd = 3, effect = SkillEffect.DOT),
                skill(school, "war_break", "Разрушение брони", 20, 30, 32, cd = 3, effect = SkillEffect.EXPOSE),
                skill(school, "war_laststand", "Последний рубеж", 30, 40, guard = 38, passive = true, cd = 4)
            )
            HeroClass.MAGE -> listOf(
                skill(school, "mag_ember", "Тлеющая печать", 10, 24, 30, cd = 3, effect = SkillEffect.DOT),
                skill(school, "mag_frost", "Мёртвая хватка", 20, 30, 38, cd = 3, effect = SkillEffect.WEAKEN),
                skill(school, "mag_rift", "Разлом завесы", 30, 44, 65, cd = 4, effect = SkillEffect.PIERCE)
            )
            HeroClass.RANGER -> listOf(
                skill(school, "ran_poison", "Ядовитое жало", 10, 20, 26, cd = 3, effect = SkillEffect.DOT),
                skill(school, "ran_snare", "Сковывающий выстрел", 20, 30, 32, cd = 3, effect = SkillEffect.WEAKEN),
                skill(school, "ran_heart", "В самое сердце", 30, 45, 62, cd = 4, effect = SkillEffect.PIERCE)
            )
            HeroClass.ACOLYTE -> listOf(
                skill(school, "aco_brand", "Клеймо покаяния", 10, 22, 27, cd = 3, effect = SkillEffect.EXPOSE),
                skill(school, "aco_ward", "Охранная молитва", 20, 30, guard = 34, passive = true, cd = 3),
                skill(school, "aco_penance", "Искупление", 30, 40, 52, cd = 4, effect = SkillEffect.DRAIN)
            )
            HeroClass.NOVICE -> emptyList()
        }
    }

    /**
     * Passes arguments to Skill positionally, always with an empty description, so this order must
     * match Skill's constructor. cd has no default, so every skill must give one.
     */
    private fun skill(school: DamageType, id: String, name: String, level: Int, cost: Int, max: Int = 0, guard: Int = 0, passive: Boolean = false, cd: Int, effect: SkillEffect = SkillEffect.NONE): Skill = Skill(name, "", cost, max, guard, passive, school, id, level, cd, effect)
}

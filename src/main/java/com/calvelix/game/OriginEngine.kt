/*
 * Works out a hero's displayed class title, skill slot count, skill points, and which skills are
 * learned and usable. Skill lookups go through rawSkill, which builds the defensive action for
 * index -1 and otherwise indexes skills(). Then learnedSkill gates each skill by training, level
 * and subclass, and slotSkill and combatSkill apply that gate. In a battle with a legacy loadout,
 * that loadout replaces the hero's active slots, and its indices skip the learned check.
 */
package com.calvelix.game

/**
 * A subclass title wins; otherwise female warriors and acolytes get feminine titles, and everyone
 * else gets the class title.
 */
val Hero.classTitle get() = subclass?.title ?: if (gender == Gender.FEMALE) when (heroClass) {
    HeroClass.WARRIOR -> "Воительница"
    HeroClass.ACOLYTE -> "Послушница"
    else -> heroClass.title
} else heroClass.title
// 4 базовых слота, дополнительные открываются на уровнях 10, 25 (только с подклассом), 40 и 60
val Hero.slotCount get() = 4 + (if (level >= 10) 1 else 0) + (if (level >= 25 && subclass != null) 2 else 0) + (if (level >= 40) 1 else 0) + (if (level >= 60) 1 else 0)
/**
 * Slots past the end of skillSlots become null, so the list always has slotCount entries; at level
 * 25 with a subclass that is 4+1+2=7.
 */
val Hero.activeSlots get() = (0 until slotCount).map { skillSlots.getOrNull(it) }
fun Hero.extraSkills() = listOf(
    Skill("Осторожный приём", "", 0, 7, 0, true, heroClass.damageType, null, 10),
    Skill("Решающий приём", "", if (usesMana) 30 else 40, 48, 0, false, heroClass.damageType, null, 10),
    Skill("Приём мастера", "", if (usesMana) 36 else 50, 65, 0, false, heroClass.damageType, null, 30),
    Skill("Несокрушимость", "", if (usesMana) 24 else 30, 0, 32, true, heroClass.damageType, null, 30)
)
// ===== Очки умений: одно сразу и ещё два за каждые десять уровней; у новичка очков нет =====
val Hero.earnedSkillPoints get() = if (heroClass == HeroClass.NOVICE) 0 else 1 + (level / 10) * 2
/**
 * At level 25 a non-novice earns 1+2*2=5 points; with 3 trained skills, 2 remain free.
 */
val Hero.freeSkillPoints get() = earnedSkillPoints - trainedSkills.size
/**
 * Indices within SubclassSkills.indices need a subclass, and a novice only gets indices 0 to 2.
 */
fun Hero.skillAvailable(index: Int) = index in skills().indices && level >= skills()[index].requiredLevel && (index !in SubclassSkills.indices || subclass != null) && (heroClass != HeroClass.NOVICE || index in 0..2)
// индекс -1 — базовое защитное действие, 0 — всегда изученное умение
fun Hero.learnedSkill(index: Int) = index == -1 || index == 0 || (heroClass == HeroClass.NOVICE && index in 1..2) || (index in trainedSkills && skillAvailable(index))
fun Hero.learnedIndices() = skills().indices.filter { learnedSkill(it) }
/**
 * Index -1 builds a new Skill whose texts and next key depend on usesMana; unknown indices give
 * null.
 */
fun Hero.rawSkill(index: Int) = if (index == -1) Skill(if (usesMana) "Сосредоточение" else "Защитная стойка", if (usesMana) "Восстанавливает часть маны и ослабляет ответный удар." else "Ослабляет ответный удар.", 0, 0, 0, true, next = if (usesMana) "common_focus" else "common_guard") else skills().getOrNull(index)
fun Hero.slotSkill(index: Int) = rawSkill(index)?.takeIf { learnedSkill(index) }
// в бою со старой раскладкой слоты берутся из неё, иначе из героя
val GameState.combatSlots get() = battle?.legacyLoadout ?: hero?.activeSlots ?: emptyList()
/**
 * An index that appears in the legacy loadout uses rawSkill without the learned check.
 */
fun GameState.combatSkill(index: Int) = if (battle?.legacyLoadout != null && index in combatSlots) hero?.rawSkill(index) else hero?.slotSkill(index)

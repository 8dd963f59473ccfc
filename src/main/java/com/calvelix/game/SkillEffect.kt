/*
 * Lists the skill effect kinds, each with display text in its description. The companion adds two
 * alternate names that point to existing constants rather than adding new entries.
 */
package com.calvelix.game

enum class SkillEffect(val description: String) {
    FREEZE("Лишает обычного врага одного действия. На боссе вместо этого ослабляет урон на два хода."),
    BARRIER("На два следующих хода врага снижает урон его ударов на 40%. Кровотечение не ослабляет. Повторное применение обновляет срок, но не складывает силу."),
    PURIFY("Снимает кровотечение с героя."),
    /**
     * NONE carries an empty description.
     */
    NONE(""),
    DOT("При попадании оставляет рану на 3 хода: каждый ход 20% урона навыка с учётом сопротивления."),
    EXPOSE("При попадании снижает сопротивление врага на 35% на 3 хода."),
    WEAKEN("При попадании ослабляет урон врага на 30% на 2 хода."),
    PIERCE("Игнорирует половину сопротивления цели."),
    DRAIN("Возвращает здоровье в размере 25% нанесённого прямого урона.");

    companion object {
        /** The battle engine's names for the bleeding wound and the draining heal. */
        val BLEED = DOT
        val HEAL = DRAIN
    }
}

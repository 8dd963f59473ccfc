/*
 * Defines the nine subclass-only skill slots, decides whether a hero may use a given slot, and
 * serves a prebuilt skill map for each subclass. `usable` checks the hero's subclass and equipped
 * weapon and off-hand. `forSubclass` reads from `cache`, which calls `build` once per `Subclass`
 * entry when the object is initialized. `build` pairs the nine skills listed for a subclass, in
 * order, with `indices` and `slotLevels`, so position in each list decides both the slot and its
 * unlock level.
 */
package com.calvelix.game

/**
 * Способности подклассов: 9 слотов (индексы 5, 6, 9–15), по одной ветке на каждый подкласс.
 * Слоты открываются на уровнях 25/25/30/40/40/50/50/60/60.
 */
object SubclassSkills {
    /**
     * Order matters: `build` maps the i-th skill of every branch to the i-th index here, and
     * `usable` only tests membership. `cache` below is initialized after this list because it is
     * declared later; moving `cache` above it would run `build` before `indices` exists.
     */
    val indices = listOf(5, 6, 9, 10, 11, 12, 13, 14, 15)

    /** Доступность слота: вне слотов подкласса — всегда; иначе нужен подкласс и экипируемое оружие.
     *  TRAPPER требует кинжал во второй руке, SHIELD (и INQUISITOR в слоте 6) — щит. */
    fun usable(h: Hero, index: Int): Boolean {
        // Any index not listed, such as 7 or 8, passes with no hero checks at all, even when the
        // hero has no subclass.
        if (index !in indices) return true
        val sub = h.subclass ?: return false
        // Once the index is a subclass slot, a main-hand weapon is required. An empty weapon slot,
        // or a lookup that gives null, returns false before the subclass rules are reached.
        val weapon = h.equipment[Slot.WEAPON]?.let { Items.get(it) } ?: return false
        // An equipped weapon the hero cannot use blocks every subclass slot, whatever the off-hand
        // holds.
        if (!weapon.canEquip(h)) return false
        // The off-hand may be empty. In that case the comparisons below see null, which never
        // equals DAGGER or "shield", so TRAPPER and SHIELD get false.
        val off = h.equipment[Slot.OFF_HAND]?.let { Items.get(it) }
        return when (sub) {
            Subclass.TRAPPER -> off?.weaponType == WeaponType.DAGGER
            Subclass.SHIELD -> off?.let { Specialization.offKind(it) } == "shield"
            // For INQUISITOR only slot 6 needs a shield. This is the branch's second skill, the
            // guarded "Щит покаяния". For example, index 5 returns true with any equippable
            // weapon.
            Subclass.INQUISITOR -> when (index) { 6 -> off?.let { Specialization.offKind(it) } == "shield"; else -> true }
            else -> true
        }
    }

    /** Ветка для подкласса. Собирается один раз. */
    fun forSubclass(sub: Subclass): Map<Int, Skill> = cache.getValue(sub)
    /**
     * Holds one nine-entry map per `Subclass` entry, built eagerly. Because every entry is a key,
     * `getValue` in `forSubclass` cannot miss, and repeated calls return the same map.
     */
    private val cache = Subclass.entries.associateWith { build(it) }

    /**
     * Example of the final zip: element 0 becomes slot 5 at level 25, element 2 becomes slot 9 at
     * level 30, and element 8 becomes slot 15 at level 60. `zip` stops at the shorter list, so a
     * branch with fewer than nine skills leaves its last slots unmapped. A branch with more than
     * nine is cut to nine by the zip, but reading `slotLevels[i]` for the tenth skill throws
     * first.
     */
    private fun build(sub: Subclass): Map<Int, Skill> {
        // уровень открытия для каждого слота по порядку
        val slotLevels = listOf(25, 25, 30, 40, 40, 50, 50, 60, 60)
        // Local shorthand that forwards its eleven arguments to the `Skill` constructor by
        // position, so the argument order in every row must match it. Every row passes 0 in the
        // ninth position; the unlock level is applied afterwards through `copy(level = ...)`.
        val S = { title: String, description: String, cost: Int, damage: Int, healing: Int, guarded: Boolean, damageType: DamageType, icon: String, requiredLevel: Int, cooldown: Int, effect: SkillEffect ->
            Skill(title, description, cost, damage, healing, guarded, damageType, icon, requiredLevel, cooldown, effect)
        }
        // Used as an expression with no `else`, so it must cover every `Subclass` entry. A new
        // entry will not compile until it gets its own list of nine.
        val list = when (sub) {
            // All rows are MELEE with icon war_stance and guarded, except "Разбить строй", which
            // is unguarded with cooldown 3. The rest have cooldown 4. As in every branch, the
            // first two rows cost 20 and the last two cost 55 and 50.
            Subclass.SHIELD -> listOf(
                S("Щитовой натиск", "", 20, 22, 0, true, DamageType.MELEE, "war_stance", 0, 4, SkillEffect.NONE),
                S("Глухая оборона", "", 20, 0, 0, true, DamageType.MELEE, "war_stance", 0, 4, SkillEffect.BARRIER),
                S("Стальной таран", "", 30, 35, 0, true, DamageType.MELEE, "war_stance", 0, 4, SkillEffect.WEAKEN),
                S("Круговая защита", "", 35, 0, 25, true, DamageType.MELEE, "war_stance", 0, 4, SkillEffect.BARRIER),
                S("Ответный удар", "", 30, 55, 0, true, DamageType.MELEE, "war_stance", 0, 4, SkillEffect.NONE),
                S("Разбить строй", "", 40, 65, 0, false, DamageType.MELEE, "war_stance", 0, 3, SkillEffect.EXPOSE),
                S("Снять оковы", "", 35, 0, 45, true, DamageType.MELEE, "war_stance", 0, 4, SkillEffect.PURIFY),
                S("Железный приговор", "", 55, 90, 0, true, DamageType.MELEE, "war_stance", 0, 4, SkillEffect.PIERCE),
                S("Последний рубеж", "", 50, 0, 90, true, DamageType.MELEE, "war_stance", 0, 4, SkillEffect.BARRIER)
            )
            // All rows are MELEE with icon war_cleave. Unguarded rows have cooldown 3 and guarded
            // ones 4. Damage peaks at 125 for the eighth row, which unlocks in slot 14 at level
            // 60.
            Subclass.SWORD -> listOf(
                S("Сокрушение", "", 20, 45, 0, false, DamageType.MELEE, "war_cleave", 0, 3, SkillEffect.PIERCE),
                S("Парирование клинком", "", 20, 20, 0, true, DamageType.MELEE, "war_cleave", 0, 4, SkillEffect.NONE),
                S("Кровавая борозда", "", 30, 50, 0, false, DamageType.MELEE, "war_cleave", 0, 3, SkillEffect.DOT),
                S("Разрубить доспех", "", 35, 70, 0, false, DamageType.MELEE, "war_cleave", 0, 3, SkillEffect.EXPOSE),
                S("Боевая перевязка", "", 30, 0, 45, true, DamageType.MELEE, "war_cleave", 0, 4, SkillEffect.PURIFY),
                S("Обезоруживающий удар", "", 40, 75, 0, false, DamageType.MELEE, "war_cleave", 0, 3, SkillEffect.WEAKEN),
                S("Стойка ветерана", "", 35, 0, 0, true, DamageType.MELEE, "war_cleave", 0, 4, SkillEffect.BARRIER),
                S("Удар великана", "", 55, 125, 0, false, DamageType.MELEE, "war_cleave", 0, 3, SkillEffect.PIERCE),
                S("Цена победы", "", 50, 90, 0, false, DamageType.MELEE, "war_cleave", 0, 3, SkillEffect.DRAIN)
            )
            // The only RANGED branch, with icon ran_poison. Three rows carry DOT, and the last row
            // (slot 15, level 60) deals 110 with PIERCE.
            Subclass.ARCHER -> listOf(
                S("Ядовитая стрела", "", 20, 30, 0, false, DamageType.RANGED, "ran_poison", 0, 3, SkillEffect.DOT),
                S("Укрытие стрелка", "", 20, 0, 0, true, DamageType.RANGED, "ran_poison", 0, 4, SkillEffect.BARRIER),
                S("Разъедающий яд", "", 30, 45, 0, false, DamageType.RANGED, "ran_poison", 0, 3, SkillEffect.DOT),
                S("Выстрел в сочленение", "", 35, 65, 0, false, DamageType.RANGED, "ran_poison", 0, 3, SkillEffect.EXPOSE),
                S("Противоядие", "", 30, 0, 40, true, DamageType.RANGED, "ran_poison", 0, 4, SkillEffect.PURIFY),
                S("Стрела оцепенения", "", 40, 70, 0, false, DamageType.RANGED, "ran_poison", 0, 3, SkillEffect.WEAKEN),
                S("Дымовая завеса", "", 35, 25, 0, true, DamageType.RANGED, "ran_poison", 0, 4, SkillEffect.WEAKEN),
                S("Смертельная доза", "", 55, 90, 0, false, DamageType.RANGED, "ran_poison", 0, 3, SkillEffect.DOT),
                S("Сквозной выстрел", "", 50, 110, 0, false, DamageType.RANGED, "ran_poison", 0, 3, SkillEffect.PIERCE)
            )
            // All rows are MELEE with icon war_rend. The only healing row is "Сбросить захват"
            // with 30, and the last row is guarded despite dealing 100 damage.
            Subclass.TRAPPER -> listOf(  // требует кинжал — см. usable()
                S("Двойной порез", "", 20, 38, 0, false, DamageType.MELEE, "war_rend", 0, 3, SkillEffect.DOT),
                S("Скрестить клинки", "", 20, 20, 0, true, DamageType.MELEE, "war_rend", 0, 4, SkillEffect.NONE),
                S("Вскрыть артерию", "", 30, 50, 0, false, DamageType.MELEE, "war_rend", 0, 3, SkillEffect.DOT),
                S("Удар в слабину", "", 35, 65, 0, false, DamageType.MELEE, "war_rend", 0, 3, SkillEffect.EXPOSE),
                S("Кровавая жатва", "", 30, 65, 0, false, DamageType.MELEE, "war_rend", 0, 3, SkillEffect.DRAIN),
                S("Подрезать сухожилия", "", 40, 75, 0, false, DamageType.MELEE, "war_rend", 0, 3, SkillEffect.WEAKEN),
                S("Сбросить захват", "", 35, 0, 30, true, DamageType.MELEE, "war_rend", 0, 4, SkillEffect.PURIFY),
                S("Танец двух теней", "", 55, 105, 0, false, DamageType.MELEE, "war_rend", 0, 3, SkillEffect.DOT),
                S("Смертельное сближение", "", 50, 100, 0, true, DamageType.MELEE, "war_rend", 0, 4, SkillEffect.PIERCE)
            )
            // All rows are MAGIC with icon mag_flame. Two rows deal 0 or low damage and are
            // guarded with BARRIER; the top hit is 125 in slot 14.
            Subclass.ELEMENT -> listOf(
                S("Огненный вихрь", "", 20, 40, 0, false, DamageType.MAGIC, "mag_flame", 0, 3, SkillEffect.DOT),
                S("Ветряной заслон", "", 20, 0, 0, true, DamageType.MAGIC, "mag_flame", 0, 4, SkillEffect.BARRIER),
                S("Неугасающее пламя", "", 30, 55, 0, false, DamageType.MAGIC, "mag_flame", 0, 3, SkillEffect.DOT),
                S("Копьё бури", "", 35, 80, 0, false, DamageType.MAGIC, "mag_flame", 0, 3, SkillEffect.PIERCE),
                S("Очищающий жар", "", 30, 0, 40, true, DamageType.MAGIC, "mag_flame", 0, 4, SkillEffect.PURIFY),
                S("Удар грозы", "", 40, 85, 0, false, DamageType.MAGIC, "mag_flame", 0, 3, SkillEffect.WEAKEN),
                S("Стена горячего воздуха", "", 35, 30, 0, true, DamageType.MAGIC, "mag_flame", 0, 4, SkillEffect.BARRIER),
                S("Падение солнца", "", 55, 125, 0, false, DamageType.MAGIC, "mag_flame", 0, 3, SkillEffect.PIERCE),
                S("Сердце урагана", "", 50, 100, 0, false, DamageType.MAGIC, "mag_flame", 0, 3, SkillEffect.EXPOSE)
            )
            // All rows are MAGIC with icon mag_frost. The three FREEZE rows, in slots 5, 12 and
            // 14, are the only ones here with cooldown 5. "Живая вода" heals 70 while unguarded.
            Subclass.CURSE -> listOf(
                S("Ледяные оковы", "", 20, 20, 0, false, DamageType.MAGIC, "mag_frost", 0, 5, SkillEffect.FREEZE),
                S("Водяной покров", "", 20, 0, 0, true, DamageType.MAGIC, "mag_frost", 0, 4, SkillEffect.BARRIER),
                S("Холодная хватка", "", 30, 45, 0, false, DamageType.MAGIC, "mag_frost", 0, 3, SkillEffect.WEAKEN),
                S("Игла вечной мерзлоты", "", 35, 65, 0, false, DamageType.MAGIC, "mag_frost", 0, 3, SkillEffect.PIERCE),
                S("Живая вода", "", 30, 0, 70, false, DamageType.MAGIC, "mag_frost", 0, 3, SkillEffect.NONE),
                S("Сковывающий поток", "", 40, 50, 0, false, DamageType.MAGIC, "mag_frost", 0, 5, SkillEffect.FREEZE),
                S("Чистый источник", "", 35, 0, 50, true, DamageType.MAGIC, "mag_frost", 0, 4, SkillEffect.PURIFY),
                S("Полярная ночь", "", 55, 90, 0, false, DamageType.MAGIC, "mag_frost", 0, 5, SkillEffect.FREEZE),
                S("Ледяной бастион", "", 50, 0, 75, true, DamageType.MAGIC, "mag_frost", 0, 4, SkillEffect.BARRIER)
            )
            // All rows are MELEE with icon aco_brand. The second row lands in slot 6, which
            // `usable` gates behind a shield for this subclass.
            Subclass.INQUISITOR -> listOf(
                S("Удар обвинителя", "", 20, 40, 0, false, DamageType.MELEE, "aco_brand", 0, 3, SkillEffect.EXPOSE),
                S("Щит покаяния", "", 20, 15, 0, true, DamageType.MELEE, "aco_brand", 0, 4, SkillEffect.BARRIER),
                S("Клеймо еретика", "", 30, 45, 0, false, DamageType.MELEE, "aco_brand", 0, 3, SkillEffect.DOT),
                S("Раскол веры", "", 35, 70, 0, false, DamageType.MELEE, "aco_brand", 0, 3, SkillEffect.PIERCE),
                S("Очистительный обряд", "", 30, 0, 45, true, DamageType.MELEE, "aco_brand", 0, 4, SkillEffect.PURIFY),
                S("Сломить волю", "", 40, 75, 0, false, DamageType.MELEE, "aco_brand", 0, 3, SkillEffect.WEAKEN),
                S("Несгибаемость", "", 35, 0, 40, true, DamageType.MELEE, "aco_brand", 0, 4, SkillEffect.BARRIER),
                S("Молот приговора", "", 55, 110, 0, false, DamageType.MELEE, "aco_brand", 0, 3, SkillEffect.PIERCE),
                S("Воздаяние", "", 50, 85, 0, true, DamageType.MELEE, "aco_brand", 0, 4, SkillEffect.DRAIN)
            )
            // All rows are MAGIC with icon aco_heal. Healing reaches 120 on the last row, unlocked
            // in slot 15 at level 60, and "Великое исцеление" heals 100 unguarded.
            Subclass.PRIEST -> listOf(
                S("Луч очищения", "", 20, 30, 0, false, DamageType.MAGIC, "aco_heal", 0, 3, SkillEffect.EXPOSE),
                S("Святой покров", "", 20, 0, 35, true, DamageType.MAGIC, "aco_heal", 0, 4, SkillEffect.BARRIER),
                S("Кара мёртвым", "", 30, 50, 0, false, DamageType.MAGIC, "aco_heal", 0, 3, SkillEffect.PIERCE),
                S("Печать света", "", 35, 50, 0, false, DamageType.MAGIC, "aco_heal", 0, 3, SkillEffect.WEAKEN),
                S("Великое исцеление", "", 30, 0, 100, false, DamageType.MAGIC, "aco_heal", 0, 3, SkillEffect.NONE),
                S("Изгнание тьмы", "", 40, 65, 0, false, DamageType.MAGIC, "aco_heal", 0, 3, SkillEffect.EXPOSE),
                S("Снятие скверны", "", 35, 0, 65, true, DamageType.MAGIC, "aco_heal", 0, 4, SkillEffect.PURIFY),
                S("Свет последней зари", "", 55, 100, 0, false, DamageType.MAGIC, "aco_heal", 0, 3, SkillEffect.PIERCE),
                S("Нерушимый завет", "", 50, 0, 120, true, DamageType.MAGIC, "aco_heal", 0, 4, SkillEffect.BARRIER)
            )
        }
        // slot-индекс = порядок элемента
        return indices.zip(list.mapIndexed { i, s -> s.copy(level = slotLevels[i]) }).toMap()
    }
}

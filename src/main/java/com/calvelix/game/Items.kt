/*
 * Holds the fixed equipment catalogue, joined with the lists from EndgameItems,
 * SpecializationItems and Potions, and answers id lookups, starter weapons, conversion of old ids
 * and loot drops. find reduces an id that may carry suffixes after '@' or '~' to a base entry,
 * then builds a copy under the full id and checks it through WeaponDamage and LootAffixes. pool
 * picks which non-consumable, non-boss items an enemy may drop by level band. loot draws one of
 * them from caller-supplied rolls, and for enemies recommended at level 24 or more it first picks
 * a quality tier by weight.
 */
package com.calvelix.game

object Items {
    /**
     * Order in this list matters: starter, legacyId and loot all pick by position, so moving an
     * entry can change which item a hero starts with or which drop a given roll yields.
     */
    val all: List<Item> = listOf(
        Item("war_watchblade", "Меч дозорного", "Простой клинок для точного первого удара.", Slot.WEAPON, 1, 2500, 3L, setOf(HeroClass.WARRIOR), WeaponType.SWORD, 2, initiative = 1),
        Item("war_gravecleaver", "Тесак могильщика", "Тяжёлый тесак. Ставка на урон и запас сил.", Slot.WEAPON, 3, 3400, 8L, setOf(HeroClass.WARRIOR), WeaponType.SWORD, 8, maxHp = 10),
        Item("war_lastline", "Клинок последнего рубежа", "Защитная гарда помогает удержать рубеж.", Slot.WEAPON, 5, 2900, 15L, setOf(HeroClass.WARRIOR), WeaponType.SWORD, 5, defense = 3, block = 2),
        Item("mag_coalstaff", "Угольный посох", "Обугленное древко удерживает остаточное тепло.", Slot.WEAPON, 1, 1800, 3L, setOf(HeroClass.MAGE), WeaponType.STAFF, 2, resolve = 3),
        Item("mag_glasswand", "Жезл стекольщика", "Острые грани помогают направить разрушительный импульс.", Slot.WEAPON, 3, 900, 8L, setOf(HeroClass.MAGE), WeaponType.STAFF, 7, initiative = 2),
        Item("mag_silencestaff", "Посох безмолвия", "Запирает силу внутри полого металлического навершия.", Slot.WEAPON, 5, 2200, 15L, setOf(HeroClass.MAGE), WeaponType.STAFF, 5, maxCharge = 20, resolve = 8),
        Item("ran_trailbow", "Лук тропника", "Лёгкий дорожный лук с удобной рукоятью.", Slot.WEAPON, 1, 1500, 3L, setOf(HeroClass.RANGER), WeaponType.BOW, 2, initiative = 1),
        Item("ran_hornbow", "Лук костяного рога", "Жёсткие роговые накладки усиливают выстрел.", Slot.WEAPON, 3, 1900, 8L, setOf(HeroClass.RANGER), WeaponType.BOW, 8),
        Item("ran_mistbow", "Короткий лук туманника", "Короткие плечи оставляют свободу для резкого отхода.", Slot.WEAPON, 5, 1100, 15L, setOf(HeroClass.RANGER), WeaponType.BOW, 5, initiative = 2, dodge = 3),
        Item("aco_pilgrimcenser", "Кадило паломника", "Простое кадило дорожного служителя.", Slot.WEAPON, 1, 1200, 3L, setOf(HeroClass.ACOLYTE), WeaponType.CENSER, 2, heal = 1),
        Item("aco_confessorchain", "Цепь исповедника", "Тяжёлая курильница для суровых обрядов.", Slot.WEAPON, 3, 1900, 8L, setOf(HeroClass.ACOLYTE), WeaponType.CENSER, 6, resolve = 5),
        Item("aco_mercycenser", "Кадило милосердия", "Широкая чаша сохраняет тепло целебного обряда.", Slot.WEAPON, 5, 1400, 15L, setOf(HeroClass.ACOLYTE), WeaponType.CENSER, 3, heal = 8, maxCharge = 10),
        Item("armor_ashquilt", "Стёганка пепельника", "Подбитая ткань смягчает первый удар.", Slot.ARMOR, 1, 2500, 3L, maxHp = 8, defense = 1),
        Item("armor_roadwarden", "Куртка дорожного стража", "Усиленные пластины ценой лишнего веса.", Slot.ARMOR, 3, 4500, 8L, maxHp = 12, defense = 3),
        Item("armor_duskcloak", "Плащ глухого сумрака", "Мягкие складки помогают уйти от удара и приглушить чары.", Slot.ARMOR, 5, 1800, 15L, maxHp = 6, dodge = 2, resolve = 12),
        Item("war_houndtooth", "Зуб гончей", "Грубый оберег того, кто пережил первую охоту.", Slot.TALISMAN, 1, 200, 3L, setOf(HeroClass.WARRIOR), maxHp = 6, defense = 1),
        Item("war_oathnail", "Клятвенный гвоздь", "Загнутый гвоздь напоминает о данном обещании.", Slot.TALISMAN, 3, 300, 8L, setOf(HeroClass.WARRIOR), block = 2, rest = 1),
        Item("war_brokenshield", "Жетон сломанного щита", "Осколок щита, который принял последний удар.", Slot.TALISMAN, 5, 450, 15L, setOf(HeroClass.WARRIOR), maxHp = 10, defense = 3),
        Item("mag_coalshard", "Осколок угля", "Тусклый уголёк ещё способен удержать искру.", Slot.TALISMAN, 1, 150, 3L, setOf(HeroClass.MAGE), attack = 1, maxCharge = 5),
        Item("mag_emptyseal", "Печать пустого круга", "Пустота внутри кольца удерживает чужое воздействие.", Slot.TALISMAN, 3, 200, 8L, setOf(HeroClass.MAGE), maxCharge = 10, resolve = 5),
        Item("mag_twilightlens", "Линза сумерек", "Затемнённое стекло собирает слабый свет в одну точку.", Slot.TALISMAN, 5, 250, 15L, setOf(HeroClass.MAGE), attack = 3, crit = 100),
        Item("ran_trailfeather", "Перо тропы", "Перо и дорожный узел — памятка опытного путника.", Slot.TALISMAN, 1, 100, 3L, setOf(HeroClass.RANGER), initiative = 1, supplies = 500),
        Item("ran_trapknot", "Узел ловчего", "Плетение, которое развязывается одним движением.", Slot.TALISMAN, 3, 100, 8L, setOf(HeroClass.RANGER), initiative = 1, dodge = 2),
        Item("ran_northfang", "Клык северного зверя", "Узкий клык напоминает о точности единственного удара.", Slot.TALISMAN, 5, 250, 15L, setOf(HeroClass.RANGER), crit = 150, pierce = 10),
        Item("aco_wayfarerbeads", "Чётки путника", "Деревянные бусины помогают сосредоточиться на лечении.", Slot.TALISMAN, 1, 150, 3L, setOf(HeroClass.ACOLYTE), heal = 3),
        Item("aco_quietseal", "Печать тихого часа", "Плоская печать бережёт тишину исцеляющего обряда.", Slot.TALISMAN, 3, 200, 8L, setOf(HeroClass.ACOLYTE), heal = 6, resolve = 5),
        Item("aco_lastcandle", "Реликварий последней свечи", "Маленькая капсула хранит огарок и остаток тепла.", Slot.TALISMAN, 5, 350, 15L, setOf(HeroClass.ACOLYTE), heal = 4, maxCharge = 15, rest = 1),
        Item("nov_travelknife", "Нож путника", "Простой нож для первых испытаний.", Slot.WEAPON, 1, 500, 1L, setOf(HeroClass.NOVICE), WeaponType.SWORD, 1),
        Item("war_tower", "Щит замковой стражи", "Держит удар ценой веса.", Slot.OFF_HAND, 10, 3200, 28L, setOf(HeroClass.WARRIOR), defense = 6, block = 5),
        Item("mag_mirror", "Зеркало отзвуков", "Удерживает остаточные чары.", Slot.OFF_HAND, 10, 650, 28L, setOf(HeroClass.MAGE), maxCharge = 30, resolve = 20),
        Item("ran_quiver", "Колчан чёрного пера", "Наконечники уложены для точного выстрела.", Slot.OFF_HAND, 10, 900, 28L, setOf(HeroClass.RANGER), initiative = 4, crit = 150),
        Item("aco_book", "Служебник тихой стражи", "Полевые молитвы о защите и исцелении.", Slot.OFF_HAND, 10, 850, 28L, setOf(HeroClass.ACOLYTE), heal = 12, maxCharge = 20),
        Item("helm_waywatch", "Шлем путевого дозора", "Налобная пластина защищает от осколков.", Slot.HELMET, 12, 1300, 35L, maxHp = 24, defense = 3),
        Item("boots_wayfarer", "Сапоги дальнего пути", "Укрепляют шаг и облегчают переноску.", Slot.BOOTS, 12, 1100, 35L, dodge = 3, supplies = 2500),
        Item("shoulder_grave", "Наплечники свечной стражи", "Воск въелся в пластины старого караула.", Slot.SHOULDERS, 12, 1800, 35L, defense = 4, resolve = 15),
        Item("armor_oath", "Кафтан хранителя клятв", "Сохраняет тепло и помогает пережить затяжной бой.", Slot.ARMOR, 18, 2700, 65L, maxHp = 55, defense = 5, rest = 2),
        Item("war_belltongue", "Язык колокола", "Тяжёлый клинок с навершием звонаря.", Slot.WEAPON, 20, 3000, 90L, setOf(HeroClass.WARRIOR), WeaponType.SWORD, 22, maxHp = 30, block = 3),
        Item("mag_cinderroot", "Тлеющий корень", "Древесина проводит жар из погребённых углей.", Slot.WEAPON, 20, 1900, 90L, setOf(HeroClass.MAGE), WeaponType.STAFF, 24, maxCharge = 25),
        Item("ran_blackthorn", "Чёрный терновник", "Тугая тетива требует точного движения.", Slot.WEAPON, 20, 1400, 90L, setOf(HeroClass.RANGER), WeaponType.BOW, 20, initiative = 4, pierce = 12),
        Item("aco_requiem", "Кадило реквиема", "Дым хранит память о последней службе.", Slot.WEAPON, 20, 1700, 90L, setOf(HeroClass.ACOLYTE), WeaponType.CENSER, 18, heal = 18, resolve = 15),
        Item("shield_roadbuckler", "Баклер дорожника", "Лёгкий щит для подвижной защиты.", Slot.OFF_HAND, 5, 1100, 16L, setOf(HeroClass.WARRIOR), defense = 2, dodge = 2, block = 3),
        Item("shield_gravewall", "Могильная стена", "Тяжёлые пластины прикрывают тело в длинном бою.", Slot.OFF_HAND, 12, 4200, 38L, setOf(HeroClass.WARRIOR), maxHp = 40, defense = 5, block = 4),
        Item("shield_cinderward", "Углегаситель", "Щит гасит чары ценой меньшего физического прикрытия.", Slot.OFF_HAND, 18, 2800, 75L, setOf(HeroClass.WARRIOR), defense = 3, block = 4, resolve = 35, quality = Quality.RARE),
        Item("orb_ashglass", "Сфера пепельного стекла", "Накопитель для длительного колдовства.", Slot.OFF_HAND, 5, 450, 16L, setOf(HeroClass.MAGE, HeroClass.ACOLYTE), maxCharge = 18, resolve = 6),
        Item("orb_hollowecho", "Сфера полого эха", "Направляет силу в разрушительные импульсы.", Slot.OFF_HAND, 12, 650, 38L, setOf(HeroClass.MAGE, HeroClass.ACOLYTE), attack = 7, maxCharge = 12, crit = 100),
        Item("orb_quietdawn", "Сфера тихого рассвета", "Усиливает лечение и восстановление после боя.", Slot.OFF_HAND, 18, 700, 75L, setOf(HeroClass.MAGE, HeroClass.ACOLYTE), heal = 16, maxCharge = 25, rest = 2, quality = Quality.RARE),
        Item("quiver_pathfinder", "Колчан первопроходца", "Лёгкий колчан оставляет место для добычи.", Slot.OFF_HAND, 5, 500, 16L, setOf(HeroClass.RANGER), initiative = 2, supplies = 1200),
        Item("quiver_boneflight", "Колчан костяного полёта", "Жёсткие направляющие берегут наконечники для пробивного выстрела.", Slot.OFF_HAND, 12, 1100, 38L, setOf(HeroClass.RANGER), attack = 6, pierce = 12),
        Item("quiver_miststep", "Колчан туманного шага", "Узкий корпус не мешает резкому уходу с линии удара.", Slot.OFF_HAND, 18, 750, 75L, setOf(HeroClass.RANGER), initiative = 5, dodge = 4, crit = 100, quality = Quality.RARE),
        Item(
            "boss_oathcutter", "Клятворез", "Клинок настоятеля с защитной гардой. Выпадает только с босса склепа.",
            Slot.WEAPON, 20, 3400, 150L, setOf(HeroClass.WARRIOR), WeaponType.SWORD, 25,
            maxHp = 45, defense = 3, block = 3,
            quality = Quality.UNIQUE, bossExclusive = true, relicAffix = RelicAffix.RIFT
        ),
        Item(
            "boss_lastbastion", "Последний заслон", "Щит последнего хранителя сохраняет силы между схватками. Выпадает только с босса склепа.",
            Slot.OFF_HAND, 20, 4800, 220L, setOf(HeroClass.WARRIOR),
            maxHp = 65, defense = 7, block = 7, resolve = 20, rest = 2,
            quality = Quality.UNIQUE, bossExclusive = true, relicAffix = RelicAffix.RESOLVE
        )
    ) + EndgameItems.all + SpecializationItems.all + Potions.items

    /**
     * associateBy keeps the last item for a repeated id, so if the joined lists ever share an id,
     * find resolves to the later entry while `all` still holds both.
     */
    private val byId: Map<String, Item> = all.associateBy(Item::id)

    fun find(id: String): Item? {
        // Overlong ids are refused before any parsing or copying, so the cost of each lookup stays
        // bounded.
        if (id.length > 96) return null
        // Cuts at the first '@' and then at the first '~', so "war_watchblade~x@y" and
        // "war_watchblade@y~x" both reduce to "war_watchblade".
        val base = id.substringBefore('@').substringBefore('~')
        val item = byId[base] ?: return null
        // A plain id returns the shared catalogue instance itself, with no copy and no validation.
        if (id == item.id) return item
        // Consumables never take suffixed variants: any decorated id whose base is a consumable
        // yields null.
        if (item.slot == Slot.CONSUMABLE) return null
        // The copy keeps every stat of the base item but carries the full decorated id, so the
        // suffix text travels with the item.
        val candidate = item.copy(id = id)
        // Any exception from either call becomes null. The damage range is computed only to prove
        // it does not throw, and the value returned is whatever materialize returns for the
        // candidate.
        return runCatching {
            WeaponDamage.range(candidate)
            LootAffixes.materialize(candidate)
        }.getOrNull()
    }

    /**
     * Throwing form of find: an unknown or rejected id raises IllegalArgumentException with the id
     * in the message.
     */
    operator fun get(id: String): Item = requireNotNull(find(id)) { "Неизвестный предмет: $id" }

    /**
     * Takes the first level-1 weapon in list order that the class can equip, and throws
     * NoSuchElementException if none matches.
     */
    fun starter(type: HeroClass): Item =
        all.first { it.slot == Slot.WEAPON && it.requiredLevel == 1 && it.canEquip(type) }

    /**
     * Maps old ids of the forms "<CLASS>_<QUALITY>", "ARMOR_<QUALITY>" and "TALISMAN_<QUALITY>" to
     * current ids. The position of the quality picks the level, so COMMON gives 1, RARE gives 3
     * and EPIC gives 5. For example "MAGE_RARE" becomes the first level-3 weapon that MAGE can
     * equip. The weapon case takes the class from the id, while the talisman case uses the `type`
     * argument.
     */
    fun legacyId(id: String, type: HeroClass): String {
        val qualities = listOf("COMMON", "RARE", "EPIC")
        val levels = listOf(1, 3, 5)
        qualities.forEachIndexed { index, quality ->
            val level = levels[index]
            // Every HeroClass entry is tried. If no weapon fits the class and level, first throws
            // NoSuchElementException instead of falling through.
            for (heroClass in HeroClass.entries) {
                if (id == "${heroClass.name}_$quality") {
                    return all.first { it.slot == Slot.WEAPON && it.requiredLevel == level && it.canEquip(heroClass) }.id
                }
            }
            // Armor ignores the class, so the first armor of the level is taken.
            if (id == "ARMOR_$quality") {
                return all.first { it.slot == Slot.ARMOR && it.requiredLevel == level }.id
            }
            if (id == "TALISMAN_$quality") {
                return all.first { it.slot == Slot.TALISMAN && it.requiredLevel == level && it.canEquip(type) }.id
            }
        }
        // Ids that match no old pattern come back unchanged, so current ids pass through safely.
        return id
    }

    /**
     * Consumables and boss-exclusive items are never in any pool. The level bands overlap, so a
     * level-10 item, for instance, can drop from ANCIENT, SCAVENGER and all three crypt enemies.
     */
    fun pool(enemy: Enemy): List<Item> = all.filter { item ->
        item.slot != Slot.CONSUMABLE && !item.bossExclusive && when (enemy) {
            // These two enemies can only drop the two named starter-grade items.
            Enemy.RAT, Enemy.CROW -> item.id in setOf("nov_travelknife", "armor_ashquilt")
            // Level-1 items, minus the travel knife.
            Enemy.HOUND -> item.requiredLevel == 1 && item.id != "nov_travelknife"
            Enemy.GUARD -> item.requiredLevel <= 3
            Enemy.WISP -> item.requiredLevel == 3
            Enemy.KNIGHT, Enemy.BOAR, Enemy.WRAITH, Enemy.TRIAL_SHADE -> item.requiredLevel == 5
            Enemy.ANCIENT -> item.requiredLevel in 5..10
            Enemy.SCAVENGER -> item.requiredLevel in 10..12
            Enemy.CULTIST -> item.requiredLevel in 12..18
            Enemy.SENTINEL -> item.requiredLevel in 18..20
            Enemy.CRYPT_GUARD, Enemy.CRYPT_PRIEST, Enemy.CRYPT_BOSS -> item.requiredLevel in 10..20
            else -> item.requiredLevel in maxOf(18, enemy.recommendedLevel - 25)..enemy.recommendedLevel
        }
    }

    /**
     * roll picks a position within the chosen list and must be 0..99. qualityRoll picks the tier
     * and is only checked and used when the enemy's recommended level is 24 or higher.
     */
    fun loot(type: HeroClass, enemy: Enemy, roll: Int, luck: Int = 0, qualityRoll: Int = 0): Item {
        require(roll in 0..99); require(enemy.recommendedLevel < 24 || qualityRoll in 0..9_999)
        // Keeps items open to every class or equippable by this hero. If none remain, it falls
        // back to the whole pool, so a drop may be unusable by the hero rather than missing.
        val candidates = pool(enemy).filter {
            it.allowedClasses.size == HeroClass.entries.size || it.canEquip(type)
        }.ifEmpty { pool(enemy) }
        // The index scales roll into the list: with 7 candidates, roll 99 gives 693 / 100 = 6 and
        // roll 0 gives 0. An empty list throws IndexOutOfBoundsException here.
        if (enemy.recommendedLevel < 24) return candidates[roll * candidates.size / 100]
        // From level 24 on, a quality tier is picked first, weighted by lootWeight.
        val total = candidates.groupBy(Item::quality).keys.sumOf { lootWeight(it) }
        // The total counts only the qualities actually present. With COMMON and RARE present the
        // total is 95, so qualityRoll 8000 gives threshold 8000 × 95 / 10000 = 76.
        var threshold = qualityRoll * total / 10_000
        // groupBy keeps the order in which each quality first appears in the candidates, so tiers
        // are walked in list order, not by weight. Continuing the example above, 76 is not below
        // COMMON's 70, which leaves 6, and 6 is below RARE's 25, so the item comes from the RARE
        // group.
        candidates.groupBy(Item::quality).forEach { (quality, pool) ->
            val weight = lootWeight(quality)
            if (threshold < weight) return pool[roll * pool.size / 100]
            threshold -= weight
        }
        // Reached only when no tier absorbs the threshold, for example with an empty candidate
        // list (total 0) or when every present quality weighs 0, since 0 < 0 fails.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Qualities outside these four, UNIQUE among them, weigh 0 and so can never be chosen on the
     * weighted path.
     */
    private fun lootWeight(quality: Quality): Int = when (quality) {
        Quality.COMMON -> 70
        Quality.RARE -> 25
        Quality.EPIC -> 5
        Quality.LEGENDARY -> 1
        else -> 0
    }
}

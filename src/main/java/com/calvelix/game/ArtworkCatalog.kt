/*
 * Maps items and skills to artwork keys. Both functions try exact overrides first and then broader
 * categories, so an earlier match beats a later, more general one. Items go by id, then weapon
 * type, then their own artwork. Skills go by title, then effect, then icon or a key chosen from
 * their stats.
 */
package com.calvelix.game

object ArtworkCatalog {
    /**
     * The three amulet ids are checked before weapon type, so they get their art whatever
     * weaponType they carry. Any unmatched weaponType returns item.artwork.
     */
    fun item(item: Item): String = when (item.id) {
        "s23_boss_crypt_amulet" -> "art_crypt_amulet"
        "s23_boss_forge_amulet" -> "art_forge_amulet"
        "s23_boss_abyss_amulet" -> "art_abyss_amulet"
        else -> when (item.weaponType) {
            WeaponType.GREATSWORD -> "art_greatsword"
            // The travel knife keeps its own artwork; every other dagger
            // uses the shared dagger art.
            WeaponType.DAGGER -> if (item.id == "nov_travelknife") item.artwork
                else "art_dagger"
            WeaponType.LONG_STAFF -> "art_longstaff"
            WeaponType.MACE -> "art_mace"
            WeaponType.GREATMACE -> "art_greatmace"
            WeaponType.WAND -> "art_wand"
            // Only curse-specialized staves use the short-staff art; every
            // other staff keeps the item's own artwork.
            WeaponType.STAFF -> if (item.specialization == Subclass.CURSE) "art_shortstaff" else item.artwork
            else -> item.artwork
        }
    }

    /**
     * Title matching is exact string equality. Renaming a skill drops it from this list and sends
     * it to the effect-based fallback.
     */
    fun skill(skill: Skill): String = when (skill.title) {
        "Танец двух теней" -> "art_dual_strike"
        "Раскол веры" -> "art_holy_mace"
        "Решающий выпад" -> "art_dual_strike"
        "Дымовая завеса" -> "ran_retreat"
        "Осторожный порез" -> "art_dual_strike"
        "Копьё бури" -> "mag_rift"
        "Кара мёртвым" -> "art_holy_beam"
        "Вскрыть артерию" -> "art_dual_strike"
        "Ветряной заслон" -> "mag_cover"
        "Подрезать сухожилия" -> "art_dual_strike"
        "Стальной таран" -> "art_shield_charge"
        "Щитовой натиск" -> "art_shield_charge"
        "Великое исцеление" -> "aco_heal"
        "Укрытие стрелка" -> "ran_retreat"
        "Сквозной выстрел" -> "ran_pierce"
        "Удар в слабину" -> "art_dual_strike"
        "Подрезка" -> "art_dual_strike"
        "Стена горячего воздуха" -> "mag_cover"
        "Печать света" -> "art_holy_beam"
        "Изгнание тьмы" -> "art_holy_beam"
        "Защитный выпад" -> "art_dual_strike"
        "Луч очищения" -> "art_holy_beam"
        "Выстрел в сочленение" -> "ran_pierce"
        "Удар грозы" -> "mag_rift"
        "Ответный удар" -> "art_shield_charge"
        "Кровавая рана" -> "art_dual_strike"
        "Двойной порез" -> "art_dual_strike"
        "Огненный вихрь" -> "art_fire_storm"
        "Неугасающее пламя" -> "art_fire_storm"
        "Сердце урагана" -> "art_fire_storm"
        "Молот приговора" -> "art_holy_mace"
        "Дробящий удар" -> "art_holy_mace"
        "Парный удар" -> "art_dual_strike"
        "Свет последней зари" -> "art_holy_beam"
        "Падение солнца" -> "art_fire_storm"
        "Живая вода" -> "aco_heal"
        "Удар обвинителя" -> "art_holy_mace"
        "Смертельное сближение" -> "art_dual_strike"
        "Стрела оцепенения" -> "ran_snare"
        "Железный приговор" -> "art_shield_charge"
        "Укол кинжалом" -> "art_dual_strike"
        "Скрестить клинки" -> "art_dual_strike"
        else -> when (skill.effect) {
            // Effect outranks skill.icon, so PURIFY, DRAIN, FREEZE and BARRIER skills never show
            // their own icon.
            SkillEffect.PURIFY -> "art_cleanse"
            SkillEffect.DRAIN -> "art_drain"
            SkillEffect.FREEZE -> "art_frost_bind"
            // This when has no else, so these three damage types cover every DamageType. A magic
            // barrier gets aco_ward only for the three titles listed.
            SkillEffect.BARRIER -> when (skill.damageType) {
                DamageType.MELEE -> "war_stance"
                DamageType.RANGED -> "ran_retreat"
                DamageType.MAGIC ->
                    if (skill.title in setOf("Святой покров", "Нерушимый завет", "Покров веры")) "aco_ward"
                    else "mag_cover"
            }
            else -> skill.icon ?: when {
                skill.healing > 0 -> "aco_heal"
                skill.guarded -> "common_guard"
                skill.damageType == DamageType.MAGIC -> "mag_spark"
                skill.damageType == DamageType.RANGED -> "ran_shot"
                else -> "war_slash"
            }
        }
    }
}

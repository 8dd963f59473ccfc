/*
 * Defines the fixed roster of enemies as an enum, one constant per foe, each holding its Russian
 * display name and description, health, normal and heavy damage, a heavyEvery count, experience
 * and gold rewards, and a recommended level. The combat stats not passed to the constructor
 * (damage type, dodge chance, accuracy, physical and magic resistance) come from getters that
 * switch on the constant. A few early enemies get hand-set numbers and the rest fall back to
 * formulas on recommendedLevel. Every property is a val or a computed getter, so an enemy's stats
 * are the same on every read.
 */
package com.calvelix.game

/**
 * Rewards are Long while health, damage and level are Int. The declaration order below is not
 * sorted by recommendedLevel (RAT at level 1 comes after WISP at level 3), so code that walks
 * values() or compares ordinals gets this order and not a difficulty order.
 */
enum class Enemy(
    val title: String,
    val description: String,
    val health: Int,
    val normalDamage: Int,
    val heavyDamage: Int,
    val heavyEvery: Int,
    val experience: Long,
    val goldReward: Long,
    val recommendedLevel: Int
) {
    /**
     * Arguments are positional in constructor order: title, description, health, normalDamage,
     * heavyDamage, heavyEvery, experience, goldReward, recommendedLevel. Here that means 60
     * health, 9 and 18 damage, heavyEvery 3, 15 experience, 6 gold, level 1.
     */
    HOUND(
        "Пепельная гончая",
        "Быстрая тварь у дороги к убежищу.",
        60,
        9,
        18,
        3,
        15,
        6,
        1
    ),
    GUARD(
        "Пепельный страж",
        "Огонь тлеет в трещинах его доспехов.",
        100,
        14,
        30,
        3,
        25,
        10,
        4
    ),
    KNIGHT(
        "Пустой рыцарь",
        "Под его забралом — лишь чёрный дым.",
        180,
        17,
        36,
        3,
        60,
        24,
        6
    ),
    WISP(
        "Пепельный огонёк",
        "Осколок чужой воли, обжигающий душу.",
        115,
        15,
        28,
        3,
        35,
        14,
        3
    ),
    RAT(
        "Серая крыса",
        "Роется в припасах лагеря.",
        30,
        4,
        7,
        3,
        18,
        2,
        1
    ),
    CROW(
        "Больной ворон",
        "Не покидает мёртвое дерево у палаток.",
        45,
        6,
        11,
        3,
        24,
        3,
        2
    ),
    BOAR(
        "Костяной вепрь",
        "На спине зверя выросли костяные пластины.",
        230,
        23,
        40,
        3,
        80,
        28,
        6
    ),
    WRAITH(
        "Лесной призрак",
        "Чужая воля блуждает среди сухих стволов.",
        280,
        27,
        48,
        3,
        105,
        34,
        8
    ),
    ANCIENT(
        "Хранитель бора",
        "Корни сплелись в подобие тела.",
        350,
        32,
        58,
        3,
        135,
        42,
        10
    ),
    /**
     * Experience and gold are both 0, so this is the only constant whose reward fields give
     * nothing. Its level of 25 and health of 600 sit well above its neighbours in declaration
     * order.
     */
    TRIAL_SHADE(
        "Отражение ученика",
        "Испытание наставника: преодолей собственную тень.",
        600,
        40,
        70,
        4,
        0,
        0,
        25
    ),
    SCAVENGER(
        "Разоритель могил",
        "Ищет поживу в руинах.",
        430,
        33,
        58,
        3,
        190,
        45,
        12
    ),
    CULTIST(
        "Слепой заклинатель",
        "Слышит голоса под землёй.",
        480,
        36,
        62,
        3,
        240,
        52,
        16
    ),
    SENTINEL(
        "Страж разрушенной арки",
        "Охраняет проход к старому кладбищу.",
        560,
        40,
        70,
        4,
        300,
        65,
        19
    ),
    CRYPT_GUARD(
        "Клятвенный мертвец",
        "Держит караул у замурованных гробниц.",
        600,
        40,
        68,
        3,
        300,
        35,
        20
    ),
    CRYPT_PRIEST(
        "Погасший служитель",
        "Оскверняет старые обеты.",
        660,
        42,
        72,
        3,
        340,
        40,
        21
    ),
    CRYPT_BOSS(
        "Безгласный настоятель",
        "Последний хранитель погасших клятв.",
        950,
        50,
        85,
        4,
        650,
        90,
        22
    ),
    /**
     * The constants from here to OATH_DEVOURER are grouped three to a location named in the
     * description. Within a group, health, damage, rewards and level rise in steady steps.
     */
    BONE_COLLECTOR(
        "Сборщик костей",
        "Обитает: Костяная переправа. Следи за подготовкой его умения.",
        340,
        54,
        85,
        4,
        440,
        80,
        20
    ),
    DROWNED(
        "Утопленник",
        "Обитает: Костяная переправа. Следи за подготовкой его умения.",
        358,
        58,
        91,
        4,
        484,
        88,
        22
    ),
    TOLLKEEPER(
        "Безликий мытарь",
        "Обитает: Костяная переправа. Следи за подготовкой его умения.",
        376,
        62,
        97,
        4,
        528,
        96,
        24
    ),
    /**
     * Every number matches TOLLKEEPER, so the two differ only in text and in the getters that name
     * them. The same pairing holds for BELL_RINGER with IRON_IDOL, ASH_STALKER with
     * SILENCE_WARDEN, and RIFT_HUNTER with SCORCHED_KNIGHT.
     */
    MARSH_SCAVENGER(
        "Болотный падальщик",
        "Обитает: Топи забвения. Следи за подготовкой его умения.",
        376,
        62,
        97,
        4,
        528,
        96,
        24
    ),
    MIST_WITCH(
        "Туманная ведунья",
        "Обитает: Топи забвения. Следи за подготовкой его умения.",
        403,
        68,
        106,
        4,
        594,
        108,
        27
    ),
    BOG_ANCIENT(
        "Древний трясинник",
        "Обитает: Топи забвения. Следи за подготовкой его умения.",
        421,
        72,
        112,
        4,
        638,
        116,
        29
    ),
    MINER(
        "Одержимый рудокоп",
        "Обитает: Чернорудные выработки. Следи за подготовкой его умения.",
        412,
        70,
        109,
        4,
        616,
        112,
        28
    ),
    OVERSEER(
        "Слепой надсмотрщик",
        "Обитает: Чернорудные выработки. Следи за подготовкой его умения.",
        439,
        76,
        118,
        4,
        682,
        124,
        31
    ),
    IRON_IDOL(
        "Железный истукан",
        "Обитает: Чернорудные выработки. Следи за подготовкой его умения.",
        466,
        82,
        127,
        4,
        748,
        136,
        34
    ),
    BELL_RINGER(
        "Пустой звонарь",
        "Обитает: Безмолвная колокольня. Следи за подготовкой его умения.",
        466,
        82,
        127,
        4,
        748,
        136,
        34
    ),
    ASH_SINGER(
        "Певчий пепла",
        "Обитает: Безмолвная колокольня. Следи за подготовкой его умения.",
        493,
        88,
        136,
        4,
        814,
        148,
        37
    ),
    SILENCE_WARDEN(
        "Хранитель безмолвия",
        "Обитает: Безмолвная колокольня. Следи за подготовкой его умения.",
        520,
        94,
        145,
        4,
        880,
        160,
        40
    ),
    ASH_STALKER(
        "Пепельный ловец",
        "Обитает: Пепельные пустоши. Следи за подготовкой его умения.",
        520,
        94,
        145,
        4,
        880,
        160,
        40
    ),
    CINDER_SEER(
        "Угольный провидец",
        "Обитает: Пепельные пустоши. Следи за подготовкой его умения.",
        547,
        100,
        154,
        4,
        946,
        172,
        43
    ),
    SCORCHED_KNIGHT(
        "Обожжённый рыцарь",
        "Обитает: Пепельные пустоши. Следи за подготовкой его умения.",
        574,
        106,
        163,
        4,
        1012,
        184,
        46
    ),
    RIFT_HUNTER(
        "Ловчий разлома",
        "Обитает: Разлом скорби. Следи за подготовкой его умения.",
        574,
        106,
        163,
        4,
        1012,
        184,
        46
    ),
    VOID_ORACLE(
        "Оракул пустоты",
        "Обитает: Разлом скорби. Следи за подготовкой его умения.",
        601,
        112,
        172,
        4,
        1078,
        196,
        49
    ),
    CHAIN_GIANT(
        "Закованный исполин",
        "Обитает: Разлом скорби. Следи за подготовкой его умения.",
        628,
        118,
        181,
        4,
        1144,
        208,
        52
    ),
    BLACK_SENTINEL(
        "Чёрный дозорный",
        "Обитает: Преддверие Чёрной цитадели. Следи за подготовкой его умения.",
        646,
        122,
        187,
        4,
        1188,
        216,
        54
    ),
    BLOOD_CONFESSOR(
        "Кровавый исповедник",
        "Обитает: Преддверие Чёрной цитадели. Следи за подготовкой его умения.",
        673,
        128,
        196,
        4,
        1254,
        228,
        57
    ),
    OATH_DEVOURER(
        "Пожиратель клятв",
        "Обитает: Преддверие Чёрной цитадели. Следи за подготовкой его умения.",
        700,
        134,
        205,
        4,
        1320,
        240,
        60
    ),
    /**
     * These six constants share one description and have recommended levels from 35 to 60. Their
     * health runs higher and their damage lower than the location enemies of similar level.
     */
    FORGE_GUARD(
        "Кованый надзиратель",
        "Страж древнего подземелья.",
        800,
        90,
        145,
        4,
        1050,
        210,
        35
    ),
    FORGE_MAGE(
        "Плавильщик душ",
        "Страж древнего подземелья.",
        650,
        70,
        115,
        4,
        1110,
        222,
        37
    ),
    FORGE_BOSS(
        "Кузнец цепей",
        "Страж древнего подземелья.",
        1600,
        100,
        160,
        4,
        1200,
        240,
        40
    ),
    ABYSS_GUARD(
        "Рыцарь разлома",
        "Страж древнего подземелья.",
        1050,
        120,
        190,
        4,
        1500,
        300,
        50
    ),
    ABYSS_MAGE(
        "Певчий пустоты",
        "Страж древнего подземелья.",
        850,
        90,
        145,
        4,
        1590,
        318,
        53
    ),
    ABYSS_BOSS(
        "Сердце разлома",
        "Страж древнего подземелья.",
        2200,
        140,
        220,
        4,
        1800,
        360,
        60
    );

    /** The battle engine reads isBoss() as a property. */
    val isBoss: Boolean get() = isBoss()

    /**
     * Only the eleven constants listed are MAGIC. Any constant added later falls into the else
     * branch and deals MELEE unless it is added to this list.
     */
    val damageType: DamageType
        get() = when (this) {
            WISP,
            WRAITH,
            CULTIST,
            CRYPT_PRIEST,
            MIST_WITCH,
            ASH_SINGER,
            CINDER_SEER,
            VOID_ORACLE,
            BLOOD_CONFESSOR,
            FORGE_MAGE,
            ABYSS_MAGE -> DamageType.MAGIC
            else -> DamageType.MELEE
        }

    /**
     * Only six constants are set by hand, and the fallback of 12 equals HOUND's value. So every
     * enemy past the first few, bosses included, dodges at 12.
     */
    val dodgeChance: Int
        get() = when (this) {
            HOUND -> 12
            WISP -> 15
            CROW -> 10
            GUARD -> 4
            KNIGHT -> 6
            RAT -> 3
            else -> 12
        }

    /**
     * Rises by 2 per recommended level with a base of 4. For example, CRYPT_BOSS at level 22 gets
     * 4 + 44 = 48, and ABYSS_BOSS at level 60 gets 124.
     */
    val accuracy: Int
        get() = 4 + recommendedLevel * 2

    /**
     * Hand-set values cover the earliest enemies, and RAT and CROW have none at all. Everyone else
     * gets 5 per level, e.g. SCAVENGER at level 12 gets 60 and OATH_DEVOURER at level 60 gets 300,
     * so the result is not capped here.
     */
    val physicalResistance: Int
        get() = when (this) {
            HOUND -> 5
            WISP -> 10
            GUARD -> 20
            KNIGHT -> 40
            RAT, CROW -> 0
            else -> recommendedLevel * 5
        }

    /**
     * WISP and KNIGHT resist magic far more than their physical values suggest (80 vs 10, 60 vs
     * 40). Others get 6 per level, one more per level than physical, e.g. SCAVENGER at level 12
     * gets 72 against 60 physical.
     */
    val magicResistance: Int
        get() = when (this) {
            WISP -> 80
            KNIGHT -> 60
            GUARD -> 25
            HOUND -> 10
            RAT, CROW -> 0
            else -> recommendedLevel * 6
        }
}

/**
 * Takes the enemy as an argument and returns whatever its isBoss() call gives, so callers can use
 * a plain function in place of the member form.
 */
fun isBoss(enemy: Enemy) = enemy.isBoss()

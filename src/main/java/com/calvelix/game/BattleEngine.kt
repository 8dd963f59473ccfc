/*
 * Resolves combat between the hero and one enemy as pure transformations of GameState, using
 * clamped percentage formulas for hits and resistance. start validates the situation, wakes the
 * population and opens a tactical battle bound to a ready population slot or to the boss, and
 * retreat closes an active battle without reward. act resolves one action and carries every timed
 * effect, cooldown and pending guard between calls in the Battle copy. In tactical battles each
 * player action returns early with enemyTurn set, and a later act call with -3, accepted only once
 * BattleClock.eventAt has passed when a turn deadline exists, plays the enemy's answer.
 */
package com.calvelix.game

import kotlin.random.Random

/** Battle rules; most random rolls can be passed in by the caller. */
object BattleEngine {
    /**
     * Flat 70 plus the hero's rating minus the enemy's dodge, clamped to 15..97; for example
     * rating 10 and dodge 5 give 75.
     */
    fun hitChance(hero: Hero, enemy: Enemy) = (70 + hero.hitRating - enemy.dodgeChance).coerceIn(15, 97)
    /**
     * Magic-damage enemies always land; otherwise each accuracy point is worth 3, so accuracy 4
     * against hero dodge 10 gives 72, clamped to 15..97.
     */
    fun enemyHitChance(hero: Hero, enemy: Enemy) = if (enemy.damageType == DamageType.MAGIC) 100 else (70 + enemy.accuracy * 3 - hero.dodgeChance).coerceIn(15, 97)
    /**
     * Negative resistance counts as 0 and the product is taken in Long before dividing; 50 damage
     * at 25 resistance gives 5000 / 125 = 40, and any result, even from 0 damage, is raised to at
     * least 1.
     */
    fun afterResistance(damage: Int, resistance: Int) = (damage * 100L / (100 + resistance.coerceAtLeast(0))).toInt().coerceAtLeast(1)

    fun start(state: GameState, enemy: Enemy, now: Long = System.currentTimeMillis(), mobSlot: Int? = null): GameState {
        val hero = state.hero ?: return state
        // Any of these blocking conditions returns the state unchanged, so the caller can detect a
        // refused start by identity or equality.
        if (state.dungeon != null || state.journey != null || enemy !in WorldContent.enemies(state) || state.battle?.status == BattleStatus.ACTIVE || hero.health <= 0 || hero.overweight) return state
        // Population is advanced to now before it is read, so slots whose timers have elapsed
        // count as ready in the lookup below.
        val woke = PopulationEngine.advance(state, now)
        val population = PopulationEngine.population(woke)
        val isBoss = enemy == Enemy.TRIAL_SHADE
        // The boss fight never occupies a slot; otherwise an explicit mobSlot wins, else the first
        // entry of this enemy with readyAt 0 is taken, and -1 from indexOfFirst becomes null.
        val slot = if (isBoss) null else mobSlot ?: population.indexOfFirst { it.enemy == enemy && it.readyAt == 0L }.takeIf { it >= 0 }
        // An explicit slot is rechecked here too: it must be in range, hold this enemy and be
        // ready.
        if (!isBoss && (slot == null || slot !in population.indices || population[slot].enemy != enemy || population[slot].readyAt != 0L)) return state
        // Battle energy starts from current mana only for mana users; other heroes start at 0 and
        // their hero mana stays null.
        val mana = if (hero.usesMana) hero.mana else 0
        val updatedHero = hero.copy(health = hero.health, lastMinorRegenAt = 0L, mana = if (hero.usesMana) mana else null)
        // The advanced population is stored under the current place only for non-boss fights;
        // enemy health and its maximum both start from EnemyTactics.health.
        return woke.copy(
            populations = if (isBoss) woke.populations else woke.populations + (state.currentPlace to population),
            hero = updatedHero,
            battle = Battle(enemy = enemy, playerHealth = hero.health, enemyHealth = EnemyTactics.health(enemy), energy = mana, activePopulationSlot = slot, maximumEnemyHealth = EnemyTactics.health(enemy), tactical = true))
    }

    fun retreat(state: GameState, now: Long = 0L): GameState {
        val battle = state.battle ?: return state
        // Finished battles cannot be retreated from again.
        if (battle.status != BattleStatus.ACTIVE) return state
        // The hero keeps whatever health the battle left; retreat restores nothing.
        val hero = state.hero?.copy(health = battle.playerHealth, lastMinorRegenAt = now)
        val result = state.copy(
            hero = hero,
            battle = battle.copy(status = BattleStatus.RETREATED,
                log = (listOf("Ты отступаешь в убежище без награды.") + battle.log).take(60),
                turnDeadline = 0L, legacyLoadout = null, enemyTurn = false, pendingGuard = false,
                enemyTurnDeadlineEpochMs = 0L),
            combatant = null)
        // With the default now of 0 the travel hand-off is skipped and only the closed battle is
        // returned.
        return if (now > 0L) TravelEngine.returnAfterBattle(result, now) else result
    }

    /**
     * Every roll is a parameter so tests can fix outcomes; playerRoll, enemyRoll and blockRoll are
     * percent rolls in 0..99, criticalRoll in 0..9999.
     */
    fun act(
        state: GameState,
        skillIndex: Int,
        lootRoll: Int = Random.nextInt(100),
        playerRoll: Int = Random.nextInt(100),
        enemyRoll: Int = Random.nextInt(100),
        weaponRoll: Int = Random.nextInt(HeroClass.entries.size),
        criticalRoll: Int = Random.nextInt(10000),
        blockRoll: Int = Random.nextInt(100),
        extraLootRoll: Int = Random.nextInt(10000),
        bonusItemRoll: Int = Random.nextInt(100),
        now: Long = System.currentTimeMillis(),
        ticketRoll: Int = Random.nextInt(100),
        bossRoll: Int = Random.nextInt(10000),
        qualityRoll: Int = Random.nextInt(10000),
        bonusQualityRoll: Int = Random.nextInt(10000),
    ): GameState {
        var hero = state.hero ?: return state
        val battle = state.battle ?: return state
        // A non-null potion means skillIndex names a potion action rather than a combat slot.
        val potion = Potions.byAction(skillIndex)
        // enemyTurn can only be true for tactical battles; non-tactical battles resolve the
        // player's action and the enemy's strike in one call.
        val enemyTurn = battle.tactical && battle.enemyTurn
        // -3 triggers the enemy's turn, -2 is a timed-out turn, -1 is the guard action.
        if (battle.status != BattleStatus.ACTIVE ||
            (battle.tactical && (enemyTurn && (skillIndex != -3 || battle.turnDeadline > 0L && now < BattleClock.eventAt(battle)) || !enemyTurn && skillIndex == -3)) ||
            (skillIndex != -2 && !enemyTurn && skillIndex !in state.combatSlots && potion == null)
        ) return state
        // These checks run only after the action was accepted; an out-of-range roll throws
        // IllegalArgumentException instead of returning the state.
        require(ticketRoll in 0..99 && bossRoll in 0..9999)
        require(playerRoll in 0..99 && enemyRoll in 0..99 && blockRoll in 0..99)
        require(criticalRoll in 0..9999 && extraLootRoll in 0..9999 && bonusItemRoll in 0..99 && lootRoll in 0..99)
        require(weaponRoll in HeroClass.entries.indices)
        var playerHealth = battle.playerHealth
        var enemyHealth = battle.enemyHealth
        var resource = battle.energy
        val log = mutableListOf<String>()
        val pass = state.dungeon?.pass
        // Cooldowns tick only on the player's call: each drops by one and zero entries are
        // removed, so {2 to 3, 4 to 1} becomes {2 to 2}.
        val cooldowns = (if (enemyTurn) battle.cooldowns else battle.cooldowns
            .mapValues { (_, turns) -> (turns - 1).coerceAtLeast(0) }
            .filterValues { it > 0 })
            .toMutableMap()
        var dotDamage = battle.dotDamage
        var dotTurns = battle.dotTurns
        // Exposed and weakened durations tick on the player's call; the enemy call reuses the
        // stored values.
        var exposedTurns = if (enemyTurn) battle.exposedTurns else (battle.exposedTurns - 1).coerceAtLeast(0)
        var weakenedTurns = if (enemyTurn) battle.weakenedTurns else (battle.weakenedTurns - 1).coerceAtLeast(0)
        var guarding = false
        var enemyWard = battle.enemyWard
        var bleedTurns = battle.bleedTurns
        var bleedDamage = battle.bleedDamage
        var barrierTurns = battle.barrierTurns
        var frozenTurns = battle.frozenTurns
        // On the enemy call guarding comes from pendingGuard, saved when the player guarded on the
        // preceding call.
        if (enemyTurn) guarding = battle.pendingGuard else when {
            potion != null -> {
                // Refused before the potion is removed, so an unusable potion costs nothing.
                if (!Potions.canUse(hero, potion, battle.playerHealth, battle.energy)) return state
                hero = BagActions.remove(hero, potion.id, 1)
                if (potion.health) {
                    // Healing is capped at missing health: max 200, current 150, potion amount 80
                    // restores 50.
                    val restored = minOf(hero.maxHealth - playerHealth, Potions.amount(hero.maxHealth, potion.percent)); playerHealth += restored
                    log += "${potion.title}: +$restored ОЗ."
                } else {
                    val restored = minOf(hero.maxResource - resource, Potions.amount(hero.maxResource, potion.percent)); resource += restored
                    log += "${potion.title}: ${hero.resourceName} +$restored."
                }
            }
            // A timed-out turn still lets damage over time tick and hands the turn to the enemy.
            skillIndex == -2 -> {
                log += "Время вышло. Ты пропускаешь действие."
            }
            skillIndex == -1 -> {
                // Mana users cannot focus at full resource; focus grants a fifth of the maximum,
                // at least 1, so max 100 gives 20.
                if (hero.usesMana) { if (resource >= hero.maxResource) return state
                    log += "Ты используешь «Сосредоточение»."
                    resource += gainEnergy(hero, resource, log, maxOf(1, hero.maxResource / 5))
                } else log += "Ты используешь «Защитная стойка»."
                // Guarding cuts the enemy's next hit to 30 percent of its value after weaken and
                // barrier.
                guarding = true
                log += "Ответный урон снижен на 70%."
            }
            else -> {
                val skill = state.combatSkill(skillIndex) ?: return state
                // Battles started with a legacy loadout skip the subclass usability check.
                if (battle.legacyLoadout == null && !SubclassSkills.usable(hero, skillIndex)) return state
                // A heal-only skill is refused at full health unless it also guards; && binds
                // tighter than ||, so the last three terms form one condition.
                if ((cooldowns[skillIndex] ?: 0) > 0 || resource < skill.cost || skill.healing > 0 && playerHealth >= hero.maxHealth && !skill.guarded) return state
                resource -= skill.cost
                // Set after this call's decrement, so cooldown 2 blocks the skill on the next
                // player call and frees it on the one after, while cooldown 1 blocks nothing.
                if (skill.cooldown > 0) cooldowns[skillIndex] = skill.cooldown
                guarding = skill.guarded
                // The barrier ticks down only on enemy calls, so 2 covers two enemy turns unless
                // VOID_TIME removes it.
                if (skill.effect == SkillEffect.BARRIER) barrierTurns = 2
                if (skill.effect == SkillEffect.PURIFY) { bleedTurns = 0; bleedDamage = 0 }
                log += "Ты используешь «${skill.title}»."
                if (skill.damage > 0) {
                    // Magic skills never miss; physical ones hit when playerRoll is below
                    // hitChance, so chance 75 hits on rolls 0..74.
                    if (skill.damageType != DamageType.MAGIC && playerRoll >= hitChance(hero, battle.enemy)) {
                        log += "Промах! Противник не получил урона."
                    } else {
                        // criticalChance is measured against a 0..9999 roll, so 500 means 5
                        // percent.
                        val critical = criticalRoll < hero.criticalChance
                        val rolledBase = skill.damage + WeaponDamage.roll(hero)
                        // The multiplier is in percent: base 40 at 150 deals 60.
                        val base = if (critical) rolledBase * hero.criticalMultiplier / 100 else rolledBase
                        val specialized = if (hero.subclass == Subclass.PRIEST && battle.enemy.isUndead()) base * 120 / 100 else base
                        val resistance = (if (skill.damageType == DamageType.MAGIC) battle.enemy.magicResistance else battle.enemy.physicalResistance) + (pass?.resistanceBonus ?: 0)
                        // Exposure reads the stored value from before this call's decrement, so
                        // one remaining turn still applies; 40 resistance exposed becomes 26, and
                        // PIERCE then halves it to 13.
                        val effectiveResistance = (if (battle.exposedTurns > 0) resistance * 65 / 100 else resistance).let { if (skill.effect == SkillEffect.PIERCE) it / 2 else it }
                        val riftResistance = if (RelicAffix.RIFT in hero.relicAffixes) effectiveResistance * 85 / 100 else effectiveResistance
                        // This block check draws its own random number, so it varies even when
                        // every roll parameter is fixed.
                        val blocked = EnemyCombat.blocks(battle.enemy, skill.damageType, Random.nextInt(100))
                        val finalDamage = if (blocked) EnemyCombat.blockedDamage(specialized).also {
                            log += "Противник блокирует удар: урон снижен на 50%."
                        } else specialized
                        // An enemy ward reduces the hit to 65 percent and is consumed below by any
                        // landed hit.
                        val wardedDamage = if (battle.tactical && enemyWard) finalDamage * 65 / 100 else finalDamage
                        // Damage never exceeds remaining enemy health, so enemyHealth reaches
                        // exactly 0 on a kill.
                        val damage = minOf(enemyHealth, afterResistance(wardedDamage, riftResistance))
                        enemyHealth -= damage
                        if (RelicAffix.LEECH in hero.relicAffixes) {
                            // Division happens before the pass scaling: 50 damage gives 3 healing
                            // at 100 percent, capped at missing health.
                            val healed = minOf(hero.maxHealth - playerHealth, damage * 6 / 100 * (pass?.healingPercent ?: 100) / 100); playerHealth += healed
                            if (healed > 0) log += "Жатва: +$healed ОЗ."
                        }
                        // WOUND never shortens an existing effect; it keeps the larger of 15
                        // percent of this hit and the stored damage, for at least 2 turns.
                        if (critical && RelicAffix.WOUND in hero.relicAffixes) { dotDamage = maxOf(dotDamage, damage * 15 / 100); dotTurns = maxOf(dotTurns, 2) }
                        when (skill.effect) {
                            // Bosses cannot be frozen; FREEZE weakens them instead.
                            SkillEffect.FREEZE -> if (battle.enemy.isBoss) weakenedTurns = 2 else frozenTurns = 1
                            SkillEffect.WEAKEN -> weakenedTurns = 2
                            SkillEffect.EXPOSE -> exposedTurns = 3
                            // Bleed uses the pre-critical roll, a fifth of it at least 1, reduced
                            // by the same resistance, and replaces any running effect for 3 turns.
                            SkillEffect.BLEED -> { dotDamage = afterResistance(maxOf(1, rolledBase / 5), riftResistance); dotTurns = 3 }
                            SkillEffect.HEAL -> { val healed = minOf(hero.maxHealth - playerHealth, damage / 4 * (pass?.healingPercent ?: 100) / 100); playerHealth += healed; log += "Искупление восстанавливает $healed здоровья." }
                            else -> Unit
                        }
                        log += (if (critical) "Критический удар! " else "") + "Противник теряет $damage здоровья."
                        // Non-mana heroes build 12 resource on each landed hit, capped by
                        // gainEnergy.
                        if (!hero.usesMana) resource += gainEnergy(hero, resource, log, 12)
                        enemyWard = false
                    }
                }
                if (skill.healing > 0) {
                    // Below 30 percent health MERCY raises healing to 120 percent; max 200 at 50
                    // health gives 5000 < 6000.
                    val mercy = if (RelicAffix.MERCY in hero.relicAffixes && playerHealth * 100 < hero.maxHealth * 30) 120 else 100
                    val healed = minOf(skill.healing * mercy / 100 * (pass?.healingPercent ?: 100) / 100, hero.maxHealth - playerHealth); playerHealth += healed
                    log += "Восстановлено $healed здоровья."
                }
            }
        }
        // Guard bonuses apply only on the player's call, not again when the enemy turn replays
        // pendingGuard.
        if (!enemyTurn && guarding) {
            if (RelicAffix.RESOLVE in hero.relicAffixes) resource += gainEnergy(hero, resource, log, 8)
            if (RelicAffix.CLEANSE in hero.relicAffixes) { log += "Чистая кровь снимает кровотечение."; bleedTurns = 0; bleedDamage = 0 }
        }
        // Damage over time ticks once per player call after the action, only while the enemy is
        // alive.
        if (!enemyTurn && enemyHealth > 0 && dotTurns > 0) {
            val periodic = minOf(enemyHealth, dotDamage); enemyHealth -= periodic; dotTurns -= 1
            log += "Продолжающееся воздействие: −$periodic здоровья врага."
        }
        // In tactical battles the enemy answers in a separate, delayed turn.
        if (battle.tactical && !enemyTurn && enemyHealth > 0) return state.copy(hero = hero.copy(health = playerHealth, lastMinorRegenAt = 0L, mana = if (hero.usesMana) resource else null), battle = battle.copy(
            playerHealth = playerHealth, enemyHealth = enemyHealth, energy = resource,
            enemyTurn = true, turnDeadline = now + BattleClock.TURN_MILLIS,
            enemyTurnDeadlineEpochMs = now + Random.nextLong(2_000L, 12_001L),
            log = (listOf("Твой ход ${battle.round}\n${log.joinToString("\n")}") + battle.log).take(60),
            cooldowns = cooldowns, dotDamage = dotDamage, dotTurns = dotTurns, exposedTurns = exposedTurns,
            weakenedTurns = weakenedTurns, pendingGuard = guarding, enemyWard = enemyWard,
            bleedTurns = bleedTurns, bleedDamage = bleedDamage, barrierTurns = barrierTurns, frozenTurns = frozenTurns))
        // result collects reward changes to the hero; health and mana are written back from the
        // locals at the end.
        var result = hero
        var status = BattleStatus.ACTIVE
        var round = battle.round
        // A kill on a tactical player call skips the early return, so victory resolves in the same
        // call and the enemy never answers.
        if (enemyHealth == 0) {
            status = BattleStatus.VICTORY
            val drop = LootTable.roll(battle.enemy, hero.luck, pass)
            val items = drop.items
            val tickets = hero.tickets.toMutableMap()
            // Each dropped ticket adds one, with the count capped at 1,000,000.
            drop.tickets.forEach { ticket -> tickets[ticket] = ((tickets[ticket] ?: 0) + 1).coerceAtMost(1_000_000) ; log += "Найден билет: ${ticket.title}." }
            if (items.isEmpty()) log += "Предметы не выпали."
            val inventory = hero.inventory.toMutableMap(); var goldFromItems = 0L
            items.forEach { item ->
                if ((inventory[item.id] ?: 0) >= 1_000_000) {
                    goldFromItems += item.sellPrice
                    log += "Лимит стопки: ${item.title} обменён на ${item.sellPrice} золота."
                } else {
                    inventory[item.id] = (inventory[item.id] ?: 0) + 1
                    log += "Добыча: ${item.title} (${item.quality.title})."
                }
            }
            // Pass gold bonus is in percent: reward 40 with bonus 25 yields 50.
            val gold = battle.enemy.goldReward * ((pass?.goldBonus ?: 0) + 100) / 100
            // Experience is capped at 91,450 and gold just below Long.MAX_VALUE.
            result = hero.copy(totalExperience = minOf(hero.totalExperience + battle.enemy.experience, 91_450L),
                inventory = inventory, tickets = tickets,
                gold = minOf(hero.gold + gold + goldFromItems, Long.MAX_VALUE - 1_000L))
            log += "Победа! +${battle.enemy.experience} опыта, +$gold золота."
            // Six characteristic points are reported for each level gained.
            if (result.level > hero.level) log += "Новый уровень: ${result.level}! Получено ${(result.level - hero.level) * 6} очков характеристик."
            if (result.overweight) log += "Перегруз. Вернись в убежище: склад или скупщик помогут разгрузиться."
        } else {
            // Non-tactical battles always answer with a plain strike.
            val attack = if (battle.tactical) EnemyTactics.move(battle) else EnemyMove.STRIKE
            if (battle.tactical) log += "${battle.enemy.title}: ${attack.title}."
            // Bleed on the hero ticks only on enemy calls, before the enemy acts, and can bring
            // health to 0.
            if (enemyTurn && bleedTurns > 0) { val bleed = minOf(playerHealth, bleedDamage); playerHealth -= bleed; bleedTurns -= 1; log += "Кровотечение: −$bleed ОЗ." }
            val preparationTurn = enemyTurn && frozenTurns > 0
            // A frozen enemy spends its call here; its chosen move is still announced above but
            // not carried out.
            if (preparationTurn) { frozenTurns -= 1; log += "Ледяные оковы: враг теряет действие." }
            // Special moves and frozen turns deal no direct damage to the hero.
            val specialEnemyTurn = preparationTurn || battle.tactical && attack in
                listOf(EnemyMove.HEAL, EnemyMove.WARD, EnemyMove.CLEANSE, EnemyMove.CRYPT_SEAL, EnemyMove.VOID_TIME, EnemyMove.VOID_RENEW)
            if (playerHealth > 0 && specialEnemyTurn && !preparationTurn) when (attack) {
                // Heals a tenth of maximum health, capped at what is missing.
                EnemyMove.HEAL -> { val healed = minOf(battle.maximumEnemyHealth - enemyHealth, battle.maximumEnemyHealth / 10); enemyHealth += healed; log += "Враг восстановил $healed ОЗ." }
                EnemyMove.WARD -> enemyWard = true
                EnemyMove.CLEANSE -> { dotTurns = 0; dotDamage = 0; exposedTurns = 0; weakenedTurns = 0 }
                EnemyMove.CRYPT_SEAL -> { enemyHealth = minOf(battle.maximumEnemyHealth, enemyHealth + battle.maximumEnemyHealth * 5 / 100); enemyWard = true }
                // Each running cooldown grows by 2 but never past that skill's own cooldown, and
                // the barrier is removed.
                EnemyMove.VOID_TIME -> { for (slot in cooldowns.keys.toList()) cooldowns[slot] = minOf(result.skills()[slot].cooldown, cooldowns.getValue(slot) + 2); barrierTurns = 0 }
                EnemyMove.VOID_RENEW -> { enemyHealth = minOf(battle.maximumEnemyHealth, enemyHealth + battle.maximumEnemyHealth * 8 / 100); dotTurns = 0; dotDamage = 0; exposedTurns = 0; weakenedTurns = 0 }
                else -> Unit
            }
            // Enemy magic always hits; otherwise enemyRoll must fall below enemyHitChance for the
            // rewarded hero.
            val hit = EnemyTactics.damageType(battle) == DamageType.MAGIC || enemyRoll < enemyHitChance(result, battle.enemy)
            if (playerHealth > 0 && !specialEnemyTurn) if (!hit) {
                log += "Ты уклоняешься от атаки противника."
                // A ranger gains 18 resource for each dodged attack.
                if (result.heroClass == HeroClass.RANGER) resource += gainEnergy(result, resource, log, 18)
            } else {
                if (battle.tactical && !guarding && attack == EnemyMove.FORGE_BIND)
                    // FORGE_BIND adds one turn to each running cooldown, capped at the skill's
                    // cooldown, unless the hero guarded.
                    cooldowns.keys.toList().forEach { slot -> cooldowns[slot] = minOf(result.skills()[slot].cooldown, cooldowns.getValue(slot) + 1) }
                // Magic attacks cannot be blocked; blockChance is compared with a 0..99 roll.
                val blocked = EnemyTactics.damageType(battle) != DamageType.MAGIC && blockRoll < result.blockChance
                var rawDamage = (if (battle.tactical) EnemyTactics.damage(battle) else battle.enemyDamage) * (pass?.damagePercent ?: 100) / 100
                // The enemy's critical check draws its own random number, not one of the roll
                // parameters.
                if (EnemyCombat.critical(battle.enemy, Random.nextInt(100))) { rawDamage = EnemyCombat.criticalDamage(battle.enemy, rawDamage); log += "Критический удар противника!" }
                // Reductions stack in order with a floor of 1: 100 weakened is 70, barrier makes
                // 42, guard 12, block 6, before resistance.
                if (weakenedTurns > 0) rawDamage = maxOf(1, rawDamage * 70 / 100)
                if (barrierTurns > 0) rawDamage = maxOf(1, rawDamage * 60 / 100)
                if (guarding ) rawDamage = maxOf(1, rawDamage * 30 / 100)
                if (blocked ) rawDamage = maxOf(1, rawDamage / 2)
                val enemyMagic = EnemyTactics.damageType(battle) == DamageType.MAGIC
                val resistance = if (enemyMagic) result.magicResistance else result.physicalResistance
                // These moves halve the hero's resistance before afterResistance.
                val penetrates = battle.tactical && attack in listOf(EnemyMove.PIERCE, EnemyMove.FORGE_CRUSH, EnemyMove.VOID_RUPTURE)
                val damage = minOf(playerHealth, afterResistance(rawDamage, if (penetrates) resistance / 2 else resistance))
                playerHealth -= damage
                // Bleed on the hero lasts 2 enemy turns from a quarter of the enemy's normal
                // damage, at least 1, after physical resistance.
                if (battle.tactical && !guarding && attack in listOf(EnemyMove.BLEED, EnemyMove.CRYPT_DIRGE)) {
                    bleedDamage = afterResistance(maxOf(1, battle.enemy.normalDamage / 4), result.physicalResistance); bleedTurns = 2
                }
                if (battle.tactical && !guarding && attack in listOf(EnemyMove.DRAIN, EnemyMove.CRYPT_TITHE)) {
                    // CRYPT_TITHE drains 25 percent of maximum resource and DRAIN 15 percent, at
                    // least 1 but never more than the hero holds.
                    val percent = if (attack == EnemyMove.CRYPT_TITHE) 25 else 15
                    val drained = minOf(resource, maxOf(1, result.maxResource * percent / 100)); resource -= drained
                    log += "Потеря ресурса: $drained."
                }
                log += (if (blocked) "Блок! " else "") + "Ответ противника: −$damage здоровья (${if (enemyMagic) "магия" else "физический урон"})."
                // A warrior gains 8 resource whenever a hit deals damage.
                if (result.heroClass == HeroClass.WARRIOR && damage > 0) resource += gainEnergy(result, resource, log, 8)
            }
            if (enemyTurn && barrierTurns > 0) barrierTurns -= 1
            // The round advances only on a call that ends with the hero alive and the enemy not
            // killed, which in tactical battles is the enemy call.
            if (playerHealth == 0) { status = BattleStatus.DEFEAT; log += "Поражение. Тебя уносят с дороги к убежищу без награды." } else round++
        }
        // The summary uses the round number from before the increment.
        val summary = "Раунд ${battle.round}\n${log.joinToString("\n")}"
        // Quest progress is computed from the incoming state; the hero and battle it holds are
        // replaced just below.
        val victoryState = if (status == BattleStatus.VICTORY) QuestEngine.victory(state, battle.enemy) else state
        val mentoredHero = if (status == BattleStatus.VICTORY) MentorEngine.recordVictory(result, battle.enemy) else result
        // After an ending the turn deadline and legacy loadout are cleared; while active the
        // player's deadline carries over.
        val finished = victoryState.copy(hero = mentoredHero.copy(health = playerHealth, lastMinorRegenAt = 0L, mana = if (hero.usesMana) resource else null),
            battle = battle.copy(playerHealth = playerHealth, enemyHealth = enemyHealth,
                energy = resource, round = round, status = status,
                log = (listOf(summary) + battle.log).take(60),
                turnDeadline = if (status == BattleStatus.ACTIVE) battle.turnDeadline else 0L,
                legacyLoadout = if (status == BattleStatus.ACTIVE) battle.legacyLoadout else null,
                enemyTurn = false, enemyTurnDeadlineEpochMs = 0L, cooldowns = cooldowns,
                dotDamage = dotDamage, dotTurns = dotTurns, exposedTurns = exposedTurns,
                weakenedTurns = weakenedTurns, pendingGuard = false, enemyWard = enemyWard,
                bleedTurns = bleedTurns, bleedDamage = bleedDamage, barrierTurns = barrierTurns,
                frozenTurns = frozenTurns))
        // Only a victory marks the population entry as defeated, using now.
        val populationState = if (status == BattleStatus.VICTORY) PopulationEngine.defeated(finished, now) else finished
        // Every resolved action, finished or not, passes through the dungeon hand-off with
        // ticketRoll.
        return DungeonEngine.finishCombat(populationState, ticketRoll)
    }

    /** The battle clock names the moment of the action at. */
    fun act(state: GameState, skillIndex: Int, at: Long): GameState = act(state, skillIndex, now = at)

    private fun gainEnergy(hero: Hero, current: Int, log: MutableList<String>, amount: Int): Int {
        // The gain is capped at the room below the maximum: max 100, current 95, amount 12 gives
        // 5, and nothing is logged when the gain is 0.
        val gained = minOf(amount, hero.maxResource - current); if (gained > 0) log += "${hero.resourceName}: +$gained."; return gained
    }
}

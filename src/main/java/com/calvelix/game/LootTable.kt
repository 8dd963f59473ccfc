/*
 * Builds per-enemy drop tables with chances out of 10,000 and rolls them. entries merges regular
 * items, the site's endgame pool and potions, while tickets lists passes matching the active
 * pass's site and difficulty. Both scale base chances through adjusted.
 */
package com.calvelix.game

import kotlin.math.abs
import kotlin.random.Random

object LootTable {
    // Each regular item drops from one of the three enemies closest to its level, picked by its id hash.
    private val sources:Map<String,Enemy> by lazy {
        // Consumables and boss-exclusive items get no owner, and an item in no eligible enemy's
        // pool is skipped.
        Items.all.filter{it.slot!=Slot.CONSUMABLE&&!it.bossExclusive}.mapNotNull{item->
            val owner=Enemy.entries.filterNot{it in setOf(Enemy.RAT,Enemy.CROW,Enemy.TRIAL_SHADE)}
                .filter{item in Items.pool(it)}
                .sortedBy{abs(it.recommendedLevel-item.requiredLevel)}
                .take(3)
                .ifEmpty{return@mapNotNull null}
            // floorMod keeps the index non-negative when the hash code is negative.
            item.id to owner[Math.floorMod(item.id.hashCode(),owner.size)]
        }.toMap()
    }
    private fun adjusted(base:Int,luck:Int,pass:DungeonPass?):Int {
        // The bonus is in hundredths of a percent: luck 41 with no pass gives 1,000, raising a
        // base of 600 to 660.
        val rollBonus=((luck.coerceIn(1,101)-1)*25).coerceAtMost(2500) + (pass?.lootBonus?:0)*100L
        // The cap of 9,500 means even a boosted drop can still miss.
        return (base*(10_000+rollBonus)/10_000).toInt().coerceIn(0,9500)
    }

    fun entries(enemy:Enemy,luck:Int=1,pass:DungeonPass?=null):List<LootEntry> {
        if(enemy==Enemy.TRIAL_SHADE) return emptyList()
        val bag=if(enemy==Enemy.RAT||enemy==Enemy.CROW) Items.pool(enemy)
                else Items.all.filter{sources[it.id]==enemy}
        // The last enemy listed for a site also carries that site's endgame pool.
        val site=DungeonSite.entries.firstOrNull{it.enemies.last()==enemy}
        val dungeon=site?.let{EndgameLoot.pool(it)+if(it==DungeonSite.CRYPT)listOf(Items.get("boss_oathcutter"),Items.get("boss_lastbastion")) else emptyList()}.orEmpty()
        // distinctBy keeps the first copy, so regular items win over duplicate dungeon entries.
        return (bag+dungeon).distinctBy{it.id}.map{item->
            val base=when(item.id){
                "boss_oathcutter"->1_200
                "boss_lastbastion"->800
                "nov_travelknife"->1_800
                "armor_ashquilt"->1_500
                else->when(item.quality){Quality.COMMON->1_200;Quality.RARE->600;Quality.EPIC->250;Quality.LEGENDARY->75;Quality.MYTHIC->20;Quality.UNIQUE->800}
            }
            LootEntry(item,adjusted(base,luck,pass))
        }+Potions.drops(enemy)
    }

    fun tickets(enemy:Enemy,luck:Int,pass:DungeonPass?):List<TicketEntry> {
        val site=pass?.site?:return emptyList()
        if(enemy!in site.enemies) return emptyList()
        // The base chance is split evenly, so a boss with two matching passes starts each at
        // 3,000.
        val related=site.passes.filter{it.difficulty==pass.difficulty}
        val base=if(isBoss(enemy)) 6_000 else 1_200
        return related.map{TicketEntry(it,adjusted(base/related.size,luck,pass))}
    }

    fun roll(
        enemy:Enemy,
        luck:Int,
        pass:DungeonPass?=null,
        random:Random=Random.Default
    ):LootResult {
        // Each entry gets its own draw, so several items or passes can drop together.
        val hits=entries(enemy,luck,pass)
            .filter{random.nextInt(10_000)<it.chance}
        val tickets=tickets(enemy,luck,pass)
            .filter{random.nextInt(10_000)<it.chance}
            .map{it.pass}
        val drops=hits.map{LootAffixes.drop(it.item,random)}
        return LootResult(drops,tickets)
    }
}

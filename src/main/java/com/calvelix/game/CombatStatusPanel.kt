/*
 * Draws a two-column combat header, with the hero's emblem, name, level, health and resource
 * meters on the left and the enemy's title, health meter, artwork and info button on the right.
 * Both columns end in CombatMeter, which prints a label line and then a bar filled by the
 * value-to-maximum ratio.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Current health and energy come from the caller, while the hero supplies only the maxima, so the
 * bars follow the battle's values. lootLuck and pass go only to EnemyInfoButton.
 */
@Composable
fun CombatStatusPanel(
    hero: Hero,
    health: Int,
    energy: Int,
    enemy: Enemy,
    enemyHealth: Int,
    enemyMaximum: Int,
    pass: DungeonPass? = null,
    lootLuck: Int = hero.luck
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both columns have weight 1f, so they split the row width equally after the 12 dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("ТВОЙ ПЕРСОНАЖ", color = gold, fontSize = 10.sp)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                GuildEmblem(localGuildEmblem.current, Modifier.size(24.dp))
                // With minLines and maxLines both set to 2, each name block is always two lines
                // tall, so the meters below line up across the columns whether a name wraps or
                // not.
                Text(
                    "${hero.name} · ${hero.level}",
                    modifier = Modifier.weight(1f),
                    color = paper,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    minLines = 2
                )
            }
            CombatMeter(health, hero.maxHealth, "ОЗ", Color(0xFF85AA79))
            // The label comes from hero.resourceName, and usesMana alone picks the bar colour.
            CombatMeter(
                energy,
                hero.maxResource,
                hero.resourceName,
                if (hero.usesMana) Color(0xFF769ED9) else Color(0xFFC49357)
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("ПРОТИВНИК", color = Color(0xFFD3877B), fontSize = 10.sp)
            Text(
                enemy.title,
                color = paper,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                minLines = 2
            )
            CombatMeter(enemyHealth, enemyMaximum, "ОЗ", Color(0xFFB85D64))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                EnemyArtwork(enemy, Modifier.size(34.dp))
                EnemyInfoButton(enemy, lootLuck, pass)
            }
        }
    }
}

/**
 * The shared battle names the health values playerHp, enemyHp and enemyMaxHp, and the pass
 * dungeonPass. It is called by name only; enemy comes second so a positional call still means the
 * panel above.
 */
@Composable
fun CombatStatusPanel(
    hero: Hero,
    enemy: Enemy,
    playerHp: Int,
    energy: Int,
    enemyHp: Int,
    enemyMaxHp: Int,
    dungeonPass: DungeonPass? = null,
    lootLuck: Int = hero.luck
) = CombatStatusPanel(hero, playerHp, energy, enemy, enemyHp, enemyMaxHp, dungeonPass, lootLuck)

/**
 * The bar is placed right below the text in whatever layout calls it, which is a Column in both
 * uses here.
 */
@Composable
private fun CombatMeter(value: Int, maximum: Int, label: String, color: Color) {
    Text("$label  $value / $maximum", color = paper, fontSize = 11.sp)
    // Clamping the maximum to at least 1 avoids dividing by zero, and clamping to 0..1 keeps the
    // fill in range. For example, value 30 with maximum 0 gives 30/1 = 30, shown as a full bar,
    // and value -5 with maximum 100 gives -0.05, shown as empty. The text above still shows the
    // raw numbers.
    LinearProgressIndicator(
        progress = { (value.toFloat() / maximum.coerceAtLeast(1)).coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(7.dp),
        color = color,
        trackColor = Color(0xFF302B30)
    )
}

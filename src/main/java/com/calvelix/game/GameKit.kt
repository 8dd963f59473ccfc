package com.calvelix.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The main action of a view: a full-width gold button. */
@Composable
fun MainButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Background,
            disabledContainerColor = Panel, disabledContentColor = Muted)
    ) { Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

/** A bordered panel card holding a column of content. */
@Composable
fun InfoPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Panel,
        border = BorderStroke(1.dp, Gold.copy(alpha = 0.18f))
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** A screen title. */
@Composable
fun Heading(text: String) = Text(text, color = Paper, fontSize = 22.sp, fontWeight = FontWeight.Bold)

/** A small upper-case label over a section. */
@Composable
fun Caption(text: String) = Text(text, color = Muted, fontSize = 11.sp, letterSpacing = 1.sp)

/** What a character says. */
@Composable
fun StoryText(text: String) = Text(text, color = Paper, fontSize = 15.sp, lineHeight = 22.sp, fontStyle = FontStyle.Italic)

/** A field enemy with its art, figures, details link and the attack button. */
@Composable
fun EnemyCard(enemy: Enemy, hero: Hero, enabled: Boolean, onClick: () -> Unit) {
    InfoPanel {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            EnemyArtwork(enemy, Modifier.size(72.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(enemy.title, color = Paper, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("${enemy.recommendedLevel} ур. · ${EnemyTactics.health(enemy)} ОЗ · урон ${enemy.normalDamage}–${enemy.heavyDamage}", color = Muted, fontSize = 12.sp)
                Text("+${enemy.experience} опыта · +${enemy.goldReward} золота", color = Gold, fontSize = 12.sp)
            }
        }
        Text(enemy.description, color = Muted, fontSize = 13.sp)
        EnemyInfoButton(enemy, hero.luck, null)
        MainButton("Напасть", enabled, onClick)
    }
}

/** The hero's guild emblem, -1 for none. */
val LocalGuildEmblem = compositionLocalOf { -1 }
@get:JvmName("localGuildEmblemAlias") val localGuildEmblem = LocalGuildEmblem

/*
 * Renders a panel of travel buttons out of the current place, one for each exit that WorldRoutes
 * lists. Each button shows a direction label and a travel time from TravelEngine. Clicking a
 * button hands that destination to onTravel. The panel draws nothing while a dungeon is set or
 * when there are no exits.
 */
package com.calvelix.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LocationExits(
    state: GameState,
    busy: Boolean,
    onTravel: (Place) -> Unit
) {
    // Inside a dungeon the whole panel is hidden, not just disabled.
    if (state.dungeon != null) return
    val current = state.currentPlace
    // Exits leading deeper come first
    val exits = WorldRoutes.exits(current).sortedBy { if (it.depth > current.depth) 0 else 1 }
    if (exits.isEmpty()) return
    val battleActive = state.battle?.status == BattleStatus.ACTIVE
    // Buttons stay visible but disabled while busy, while a journey is underway, or during an
    // active battle; only the battle case gets an explanatory note below.
    val enabled = !busy && state.journey == null && !battleActive
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = panel,
        border = BorderStroke(1.dp, gold.copy(alpha = 0.55f))
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("ПЕРЕХОДЫ ИЗ ЛОКАЦИИ", color = gold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            exits.forEach { destination ->
                val forward = destination.depth > current.depth
                // The town check runs first, so a town destination gets the shelter label whether
                // it is deeper, shallower or level.
                val direction = when {
                    WorldRoutes.town.contains(destination) -> "В убежище"
                    forward -> "Дальше"
                    destination.depth < current.depth -> "Назад"
                    else -> "Соседняя локация"
                }
                // For example, 2500 ms gives seconds 2 and tenths 5, so "2,5 с", while 3000 ms
                // gives "3 с". 2050 ms gives "2,0 с", because hundredths are truncated.
                val travelMs = TravelEngine.duration(current, destination)
                val seconds = travelMs / 1_000
                val tenths = (travelMs % 1_000) / 100
                val duration = if (travelMs % 1_000 == 0L) "$seconds с" else "$seconds,$tenths с"
                OutlinedButton(
                    onClick = { onTravel(destination) },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (forward) gold.copy(alpha = 0.12f) else panel,
                        contentColor = paper
                    ),
                    border = BorderStroke(1.dp, gold.copy(alpha = if (forward) 0.7f else 0.25f)),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    // The weight pushes the arrow to the button's right edge.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("$direction · $duration", fontSize = 11.sp)
                        Text(destination.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text(if (forward) "→" else "‹", fontSize = 24.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            // This note covers only the battle reason for the disabled buttons, not busy or
            // journey.
            if (battleActive) {
                Text("Переходы доступны после завершения боя.", fontSize = 12.sp, color = muted)
            }
        }
    }
}

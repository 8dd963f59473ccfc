package com.calvelix.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// A guild's emblem as a small coloured badge; -1 means no emblem and shows nothing.
@Composable
fun GuildEmblem(emblem: Int, modifier: Modifier = Modifier.size(20.dp)) {
    if (emblem < 0) return
    val hue = (emblem * 47 % 360).toFloat()
    Canvas(modifier) {
        drawCircle(Color.hsv(hue, 0.55f, 0.8f))
        drawCircle(Gold, radius = size.minDimension * 0.18f)
    }
}

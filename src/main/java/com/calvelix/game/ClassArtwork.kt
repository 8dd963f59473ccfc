/*
 * Draws a hero class illustration picked by class and gender. While rememberArtwork yields no
 * bitmap, it shows the class title in muted text instead. Portrait mode zooms and crops toward the
 * top of the image; otherwise the whole image fits the box.
 */
package com.calvelix.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale

@Composable
fun ClassArtwork(
    type: HeroClass,
    modifier: Modifier = Modifier,
    portrait: Boolean = false,
    gender: Gender = Gender.MALE
) {
    // Lowercased enum names form the asset key, e.g. WARRIOR with FEMALE gives
    // classes/warrior_female.png.
    val key = "${type.name.lowercase()}_${gender.name.lowercase()}"
    val bitmap = rememberArtwork("classes/$key.png", 768)
    Box(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap == null) {
            Text(text = "${type.title}…", color = muted)
        } else {
            Image(
                bitmap = bitmap,
                contentDescription = "Художественный образ: ${type.title}",
                modifier = if (portrait) {
                    Modifier
                        .matchParentSize()
                        .graphicsLayer {
                            // Scaling 1.75 times from the top centre keeps the upper part in view
                            // and pushes the rest outside the box, where clipToBounds cuts it off.
                            scaleX = 1.75f
                            scaleY = 1.75f
                            transformOrigin = TransformOrigin(0.5f, 0f)
                        }
                } else {
                    Modifier.matchParentSize()
                },
                alignment = Alignment.TopCenter,
                contentScale = if (portrait) {
                    ContentScale.Crop
                } else {
                    ContentScale.Fit
                }
            )
        }
    }
}

/*
 * Draws an item's picture inside a rounded frame bordered in its quality colour. Six potion ids
 * map to bundled drawables. Any other item falls back to a loaded asset image, and if that is
 * null, to a bag glyph tinted by quality.
 */
package com.calvelix.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun ItemArtwork(item: Item, modifier: Modifier = Modifier) {
    // Ids are matched exactly; any id not listed, including other potions, yields null and sends
    // drawing to the asset path.
    val drawable = when (item.id) {
        "potion_health_large" -> R.drawable.bp_potion_health_large
        "potion_health_small" -> R.drawable.bp_potion_health_small
        "potion_health_medium" -> R.drawable.bp_potion_health_medium
        "potion_resource_large" -> R.drawable.bp_potion_resource_large
        "potion_resource_small" -> R.drawable.bp_potion_resource_small
        "potion_resource_medium" -> R.drawable.bp_potion_resource_medium
        else -> null
    }
    // Asset artwork is only loaded for items without a bundled drawable.
    val asset: ImageBitmap? = if (drawable == null) rememberArtwork("items/${ArtworkCatalog.item(item)}.png", 512) else null
    Box(
        modifier = modifier
            .background(background, RoundedCornerShape(8.dp))
            .border(if (item.quality == Quality.UNIQUE) 3.dp else 1.dp, qualityColor(item.quality), RoundedCornerShape(8.dp))
            .padding(4.dp)
    ) {
        // A drawable always wins, and the asset stays null whenever a drawable exists.
        if (drawable != null) {
            Image(artPainter(drawable), item.title, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Fit)
        } else if (asset != null) {
            Image(asset, item.title, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Fit)
        } else {
            // Reached when no drawable exists and the asset lookup returned null.
            GameGlyph(Glyph.BAG, Modifier.matchParentSize(), qualityColor(item.quality))
        }
    }
}

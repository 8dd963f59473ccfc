/*
 * Loads artwork bitmaps for Compose through ArtworkCache, using ArtUpdates.generation to make old
 * results stale. rememberArtwork returns any cached bitmap at once and replaces it with the loaded
 * one later. artPainter uses it for drawable resources and shows the bundled resource until a
 * bitmap exists.
 */
package com.calvelix.game

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

@Composable
fun rememberArtwork(path: String, target: Int = 256): ImageBitmap? {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val generation = ArtUpdates.generation
    val cacheKey = "$generation:$path"
    // The generation is in both the cache key and this key(), so a new generation discards the old
    // state and reloads rather than reusing a stale bitmap.
    return key(path, target, generation) {
        val cached = ArtworkCache.peek(cacheKey, target)
        produceState<ImageBitmap?>(cached, path, target, applicationContext, generation) {
            val location = if (path.startsWith("drawable/")) path else "assets/$path"
            value = ArtworkCache.load(applicationContext, location, target, cacheKey)
        }.value
    }
}

@Composable
fun artPainter(resource: Int): Painter {
    val context = LocalContext.current
    val name = remember(resource, context) { context.resources.getResourceEntryName(resource) }
    val bitmap = rememberArtwork("drawable/$name", 1024)
    return if (bitmap != null) remember(bitmap) { BitmapPainter(bitmap) } else painterResource(resource)
}

/*
 * Decodes artwork into ImageBitmaps, downsampled toward a requested size. It reads from the art
 * store's verified local file when there is one, and from app assets otherwise. Results are kept
 * in a shared LRU cache bounded by pixel memory.
 */
package com.calvelix.game

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bounded cache of decoded artwork, keyed by path and target size and
 * limited by the decoded RGBA size of the bitmaps.
 */
object ArtworkCache {
    private val images = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
        // Cost is 4 bytes per pixel against the 24 MiB budget; for example, a 512x512 bitmap uses
        // 1,048,576.
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }

    private fun key(path: String, target: Int) = "$path@$target"

    fun peek(path: String, target: Int): ImageBitmap? = images[key(path, target)]

    suspend fun load(context: Context, path: String, target: Int, cacheKey: String = path): ImageBitmap? =
        withContext(Dispatchers.IO) {
            // Lookup and storage use cacheKey while decoding reads path, so one path can be cached
            // under different identities.
            peek(cacheKey, target)?.let { return@withContext it }
            try {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                open(path, context).use { BitmapFactory.decodeStream(it, null, bounds) }
                // Images with a side under 1 or of 8193 and above are refused before any pixel
                // memory is allocated.
                if (bounds.outWidth < 1 || bounds.outWidth >= 8193 || bounds.outHeight < 1 || bounds.outHeight >= 8193) return@withContext null
                var sample = 1
                // The sample doubles while the longer side stays at least target. For example,
                // 2000x1000 with target 300 stops at 4 and decodes to about 500x250.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                // The stream is reopened because the bounds pass consumed the first one.
                open(path, context).use { input -> BitmapFactory.decodeStream(input, null, options) }
                    ?.asImageBitmap()
                    ?.also { images.put(key(cacheKey, target), it) }
            } catch (e: IOException) {
                // On an IO error, or a null decode, nothing is cached, so the next call tries
                // again.
                null
            }
        }

    private fun open(path: String, context: Context): InputStream =
        ArtUpdates.store?.local(path)?.inputStream() ?: context.assets.open(path.removePrefix("assets/"))
}

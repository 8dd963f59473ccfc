/*
 * Builds the Compose pieces that show a location: its picture, a one-line hint, and a banner or
 * clickable card that combines them. The picture path comes from the place's enum name and is
 * loaded through rememberArtwork. When that returns null, a glyph is drawn instead. The hint is
 * chosen in a fixed order: dungeon data first, then city services, then the level range of the
 * species living there. LocationBanner and DestinationCard both reuse LocationArtwork and
 * locationHint, so a change to either shows up in both layouts.
 */
package com.calvelix.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lowercases the enum constant name, so Place.STORAGE maps to locations/storage.png; renaming a
 * constant changes which file is looked up.
 */
fun locationArtPath(place: Place): String = "locations/${place.name.lowercase()}.png"

/** One-line field guide shown next to a location — what the player can expect there. */
fun locationHint(place: Place): String {
    // The dungeon lookup runs first, so a dungeon place gets the minimum-level and room-count line
    // whatever its area is.
    DungeonSite.at(place)?.let {
        return "Подземелье · с ${it.minLevel} уровня · ${it.rooms.size} комнат"
    }
    // City places other than the four listed services fall through to the generic shelter line.
    if (place.area == Area.CITY) return when (place) {
        Place.STORAGE -> "Хранилище вещей"
        Place.MERCHANT -> "Покупка и продажа"
        Place.MENTORS -> "Обучение и испытания"
        Place.WATCH -> "Поручения Варны"
        else -> "Убежище · город"
    }
    // For other places the hint spans the species' recommended levels; species at levels 3, 5 and
    // 4 give "3–5". The empty check must stay before minOf and maxOf, which throw on an empty
    // collection.
    val pack = PopulationEngine.species(place)
    if (pack.isEmpty()) return "Земли Пепельного предела"
    val low = pack.minOf { it.recommendedLevel }
    val high = pack.maxOf { it.recommendedLevel }
    return "Противники $low–$high уровня"
}

/** A location picture panel; falls back to a small icon when the artwork is not available. */
@Composable
fun LocationArtwork(place: Place, modifier: Modifier = Modifier, thumbnail: Boolean = false) {
    // The thumbnail flag picks the smaller size value, 256 instead of 768, passed to
    // rememberArtwork along with the path.
    val art = rememberArtwork(locationArtPath(place), if (thumbnail) 256 else 768)
    // Clipping before background makes the panel colour and the cropped image share the same
    // rounded corners.
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(Panel), contentAlignment = Alignment.Center) {
        if (art != null) {
            Image(art, place.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The fallback glyph depends only on the area: the city glyph for city places, the
            // world glyph otherwise.
            GameGlyph(if (place.area == Area.CITY) Glyph.CITY else Glyph.WORLD, Modifier.size(44.dp), Gold)
        }
    }
}

/** A wide title banner with the location picture, its name and hint. */
@Composable
fun LocationBanner(place: Place) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The banner has a fixed 156 dp height, and ContentScale.Crop in LocationArtwork fills it
        // by cutting off whatever overflows.
        LocationArtwork(place, Modifier.fillMaxWidth().height(156.dp))
        Text(place.title, fontSize = 18.sp, color = Paper)
        Text(locationHint(place), fontSize = 12.sp, color = Muted)
    }
}

/**
 * PlaceRow names the action and the click actionText and onOpen. It is called by name only;
 * enabled comes before actionText so the two forms do not clash.
 */
@Composable
fun DestinationCard(place: Place, subtitle: String, enabled: Boolean, actionText: String, onOpen: () -> Unit) =
    DestinationCard(place, subtitle, action = actionText, enabled = enabled, onClick = onOpen)

/** A destination button that carries its own location picture (field / dungeon / city). */
@Composable
fun DestinationCard(
    place: Place,
    subtitle: String,
    action: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = Panel,
        border = BorderStroke(1.dp, Gold.copy(alpha = 0.2f))
    ) {
        Row(
            Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Requests the smaller artwork for the 96 by 80 dp slot.
            LocationArtwork(place, Modifier.size(96.dp, 80.dp), thumbnail = true)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text(place.title, fontSize = 15.sp, color = Paper)
                Text(locationHint(place), fontSize = 11.sp, color = Muted)
                Text(subtitle, fontSize = 12.sp, color = Muted)
                // The label turns Muted when the card is disabled, matching the Surface that then
                // ignores clicks.
                Text("$action ›", fontSize = 12.sp, color = if (enabled) Gold else Muted)
            }
        }
    }
}

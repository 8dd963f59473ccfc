/*
 * Maps each enemy to its artwork and draws it. enemyPortrait supplies a fixed portrait resource,
 * and EnemyArtwork draws it cropped with rounded corners. When an enemy has no portrait,
 * EnemyArtwork looks up a drawable by a naming convention at runtime, and if that also fails it
 * shows a generic beast glyph. The three sources are tried in that order, and only one is drawn
 * per call.
 */
package com.calvelix.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Any enemy without one of these 43 portrait cases gets null, which sends EnemyArtwork to its
 * runtime name lookup, so adding a case here makes that enemy skip the lookup.
 */
fun enemyPortrait(enemy: Enemy): Int? = when (enemy) {
    Enemy.RAT -> R.drawable.bp_art_rat
    Enemy.CROW -> R.drawable.bp_art_crow
    Enemy.HOUND -> R.drawable.bp_art_hound
    Enemy.GUARD -> R.drawable.bp_art_guard
    Enemy.KNIGHT -> R.drawable.bp_art_knight
    Enemy.BOAR -> R.drawable.bp_art_boar
    Enemy.WRAITH -> R.drawable.bp_art_wraith
    Enemy.ANCIENT -> R.drawable.bp_art_ancient
    Enemy.SCAVENGER -> R.drawable.bp_art_scavenger
    Enemy.CULTIST -> R.drawable.bp_art_cultist
    Enemy.SENTINEL -> R.drawable.bp_art_sentinel
    Enemy.BONE_COLLECTOR -> R.drawable.bp_art_bone_collector
    Enemy.DROWNED -> R.drawable.bp_art_drowned
    Enemy.TOLLKEEPER -> R.drawable.bp_art_tollkeeper
    Enemy.MARSH_SCAVENGER -> R.drawable.bp_art_marsh_scavenger
    Enemy.MIST_WITCH -> R.drawable.bp_art_mist_witch
    Enemy.BOG_ANCIENT -> R.drawable.bp_art_bog_ancient
    Enemy.MINER -> R.drawable.bp_art_miner
    Enemy.OVERSEER -> R.drawable.bp_art_overseer
    Enemy.IRON_IDOL -> R.drawable.bp_art_iron_idol
    Enemy.BELL_RINGER -> R.drawable.bp_art_bell_ringer
    Enemy.ASH_SINGER -> R.drawable.bp_art_ash_singer
    Enemy.SILENCE_WARDEN -> R.drawable.bp_art_silence_warden
    Enemy.ASH_STALKER -> R.drawable.bp_art_ash_stalker
    Enemy.CINDER_SEER -> R.drawable.bp_art_cinder_seer
    Enemy.SCORCHED_KNIGHT -> R.drawable.bp_art_scorched_knight
    Enemy.RIFT_HUNTER -> R.drawable.bp_art_rift_hunter
    Enemy.VOID_ORACLE -> R.drawable.bp_art_void_oracle
    Enemy.CHAIN_GIANT -> R.drawable.bp_art_chain_giant
    Enemy.BLACK_SENTINEL -> R.drawable.bp_art_black_sentinel
    Enemy.BLOOD_CONFESSOR -> R.drawable.bp_art_blood_confessor
    Enemy.OATH_DEVOURER -> R.drawable.bp_art_oath_devourer
    Enemy.CRYPT_GUARD -> R.drawable.bp_art_crypt_guard
    Enemy.CRYPT_PRIEST -> R.drawable.bp_art_crypt_priest
    Enemy.CRYPT_BOSS -> R.drawable.bp_art_crypt_boss
    Enemy.FORGE_GUARD -> R.drawable.bp_art_forge_guard
    Enemy.FORGE_MAGE -> R.drawable.bp_art_forge_mage
    Enemy.FORGE_BOSS -> R.drawable.bp_art_forge_boss
    Enemy.ABYSS_GUARD -> R.drawable.bp_art_abyss_guard
    Enemy.ABYSS_MAGE -> R.drawable.bp_art_abyss_mage
    Enemy.ABYSS_BOSS -> R.drawable.bp_art_abyss_boss
    Enemy.WISP -> R.drawable.bp_art_wisp
    Enemy.TRIAL_SHADE -> R.drawable.bp_art_trial_shade
    else -> null
}

@Composable
fun EnemyArtwork(enemy: Enemy, modifier: Modifier = Modifier) {
    // The let body runs only for a non-null resource and draws the portrait with Crop inside a
    // rounded clip.
    enemyPortrait(enemy)?.let { resource ->
        Image(
            painter = artPainter(resource),
            contentDescription = enemy.title,
            modifier = modifier.clip(RoundedCornerShape(8.dp)),
            alignment = if (
                enemy == Enemy.GUARD ||
                enemy == Enemy.KNIGHT ||
                enemy == Enemy.WRAITH ||
                enemy == Enemy.ANCIENT ||
                enemy == Enemy.SCAVENGER ||
                enemy == Enemy.CULTIST ||
                enemy == Enemy.SENTINEL ||
                enemy == Enemy.BONE_COLLECTOR ||
                enemy == Enemy.DROWNED ||
                enemy == Enemy.TOLLKEEPER ||
                enemy == Enemy.MARSH_SCAVENGER ||
                enemy == Enemy.MIST_WITCH ||
                enemy == Enemy.BOG_ANCIENT ||
                enemy == Enemy.MINER ||
                enemy == Enemy.OVERSEER ||
                enemy == Enemy.IRON_IDOL ||
                enemy == Enemy.BELL_RINGER ||
                enemy == Enemy.ASH_SINGER ||
                enemy == Enemy.SILENCE_WARDEN ||
                enemy == Enemy.ASH_STALKER ||
                enemy == Enemy.CINDER_SEER ||
                enemy == Enemy.SCORCHED_KNIGHT ||
                enemy == Enemy.RIFT_HUNTER ||
                enemy == Enemy.VOID_ORACLE ||
                enemy == Enemy.CHAIN_GIANT ||
                enemy == Enemy.BLACK_SENTINEL ||
                enemy == Enemy.BLOOD_CONFESSOR ||
                enemy == Enemy.OATH_DEVOURER ||
                enemy == Enemy.CRYPT_GUARD ||
                enemy == Enemy.CRYPT_PRIEST ||
                enemy == Enemy.CRYPT_BOSS ||
                enemy == Enemy.FORGE_GUARD ||
                enemy == Enemy.FORGE_MAGE ||
                enemy == Enemy.FORGE_BOSS ||
                enemy == Enemy.ABYSS_GUARD ||
                enemy == Enemy.ABYSS_MAGE ||
                enemy == Enemy.ABYSS_BOSS ||
                enemy == Enemy.WISP ||
                enemy == Enemy.TRIAL_SHADE
            ) {
                // TopCenter keeps the top of the image when Crop trims it. RAT, CROW, HOUND and
                // BOAR are the portrait enemies left out of this list, so they are cropped around
                // the centre instead.
                Alignment.TopCenter
            } else {
                Alignment.Center
            },
            contentScale = ContentScale.Crop
        )
        // Returning here stops the fallback below from also drawing an image for an enemy that
        // already has a portrait.
        return
    }
    // No portrait: try a drawable named after the enemy, else show a generic glyph.
    val context = LocalContext.current
    // Keyed on context and enemy, so the name lookup runs once per pair rather than on every
    // recomposition. The name is the enum constant's name lower-cased with its underscores kept,
    // prefixed with bp_mob_.
    val dedicated = remember(context, enemy) {
        context.resources.getIdentifier(
            "bp_mob_${enemy.name.lowercase()}",
            "drawable",
            context.packageName
        )
    }
    // getIdentifier returns 0 when no drawable has that name, so 0 means not found. This image
    // uses Fit and no rounded clip, unlike the portrait above.
    if (dedicated != 0) {
        Image(
            painter = artPainter(dedicated),
            contentDescription = enemy.title,
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    } else {
        GameGlyph(Glyph.BEAST, modifier)
    }
}

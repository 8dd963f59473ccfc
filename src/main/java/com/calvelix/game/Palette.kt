/*
 * Colour constants for the game's Compose screens, each under a capitalised name and a lower-case
 * alias.
 */
package com.calvelix.game

import androidx.compose.ui.graphics.Color

// The dark palette: gold accent, near-black background, panel surface, light paper text, muted grey.
val Gold = Color(0xFFE7B76A)
val Background = Color(0xFF19161C)
val Panel = Color(0xFF262128)
val Paper = Color(0xFFEDE4D3)
val Muted = Color(0xFFA59C94)

// The views name the same colours in lower case; the getters get their own JVM names.
@get:JvmName("goldColour") val gold = Gold
@get:JvmName("backgroundColour") val background = Background
@get:JvmName("panelColour") val panel = Panel
@get:JvmName("paperColour") val paper = Paper
@get:JvmName("mutedColour") val muted = Muted

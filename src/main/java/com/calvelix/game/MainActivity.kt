/*
 * Starts the app in an edge-to-edge dark layout and hosts the Compose UI under a dark Material
 * theme built from the game's colors and a bundled font.
 */
package com.calvelix.game

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar is transparent and the navigation bar near-black, and both are styled for
        // a dark background.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.rgb(16,16,20))
        )
        setContent {
            // remember loads the font asset once per composition instead of on every
            // recomposition.
            val font = remember {
                FontFamily(Typeface.createFromAsset(assets,"fonts/NotoSans.ttf"))
            }
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Gold,
                    background = Background,
                    surface = Panel,
                    onPrimary = Background,
                    onBackground = Paper,
                    onSurface = Paper
                ),
                typography = readableTypography(font)
            ) {
                app()
            }
        }
    }
}

package com.calvelix.game

import androidx.compose.runtime.Composable

/** The root composable: the launcher, which leads on to the roster and the game. */
@Composable
fun app() {
    OnlineLauncher()
}

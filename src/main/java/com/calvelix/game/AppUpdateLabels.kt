/*
 * Row-scoped composable label lambdas that render Russian pause and resume texts for loading
 * controls.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Chooses the pause text while ArtUpdates.running is true and the resume text otherwise, on each
 * composition.
 */
internal val artUpdatesToggleLabel: @Composable RowScope.() -> Unit = {
    Text(
        if (ArtUpdates.running) {
            "Приостановить загрузку артов"
        } else {
            "Продолжить загрузку артов"
        },
    )
}

/**
 * Fixed texts, unlike the art toggle, which reads state.
 */
internal val stopLoadingLabel: @Composable RowScope.() -> Unit = {
    Text("Приостановить загрузку")
}

internal val continueLoadingLabel: @Composable RowScope.() -> Unit = {
    Text("Продолжить загрузку")
}

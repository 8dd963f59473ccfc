/*
 * Holds fixed Compose lambdas for world-screen button labels. The menu label uses the Muted
 * colour, and the retreat label is set smaller at 12sp.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Стандартные лямбды кнопок экрана мира — в отдельный object.
 */
object ComposableSingletonsWorldInterfaceKt {

    internal val menuLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Меню",
            color = Muted,
        )
    }

    /**
     * The RowScope receiver fits the content slot of a Material3 button.
     */
    internal val retreatLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отступить",
            fontSize = 12.sp,
        )
    }
}

/*
 * Holds fixed Compose lambdas for a sell-item confirmation dialog. They are a title and the sell
 * and cancel labels, each a single Text with no inputs.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Стандартные лямбды диалога продажи предмета.
 */
object ComposableSingletonsTownInterfaceKt {

    internal val sellItemTitle: @Composable () -> Unit = {
        Text("Продать предмет?")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val sellLabel: @Composable RowScope.() -> Unit = {
        Text("Продать")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}

package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Стандартные лямбды диалога продажи предмета.
 */
object ComposableSingletonsTownInterfaceKt {

    internal val `lambda$_881770688`: @Composable () -> Unit = {
        Text("Продать предмет?")
    }

    /**
     * A RowScope receiver lets these labels be passed as row-scoped content, unlike the title
     * lambda.
     */
    internal val `lambda$1793330279`: @Composable RowScope.() -> Unit = {
        Text("Продать")
    }

    internal val `lambda$962676645`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}

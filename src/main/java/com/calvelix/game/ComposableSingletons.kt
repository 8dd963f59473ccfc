package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and title contents for the dungeon item transfer dialogs.
internal object ComposableSingletonsDungeonTransferViewKt {
    /**
     * RowScope receiver limits this to Row-based slots such as button content; one shared instance
     * serves every dialog.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отменить")
    }

    /**
     * No receiver, so it fits plain composable slots such as a dialog title.
     */
    internal val acceptItemTitle: @Composable () -> Unit = {
        Text("Принять предмет?")
    }

    internal val acceptBackLabel: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    internal val receiveLabel: @Composable RowScope.() -> Unit = {
        Text("Получить")
    }

    internal val transferToAllyTitle: @Composable () -> Unit = {
        Text("Передать союзнику")
    }

    internal val offerLabel: @Composable RowScope.() -> Unit = {
        Text("Предложить")
    }

    /**
     * Separate from acceptBackLabel despite the same text; editing one leaves the other
     * unchanged.
     */
    internal val transferBackLabel: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        Text("Принять")
    }

    internal val declineLabel: @Composable RowScope.() -> Unit = {
        Text("Отклонить")
    }
}

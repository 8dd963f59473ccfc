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
    internal val `lambda$_1575456065`: @Composable RowScope.() -> Unit = {
        Text("Отменить")
    }

    /**
     * No receiver, so it fits plain composable slots such as a dialog title.
     */
    internal val `lambda$_1815030415`: @Composable () -> Unit = {
        Text("Принять предмет?")
    }

    internal val `lambda$1533753238`: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    internal val `lambda$_360580648`: @Composable RowScope.() -> Unit = {
        Text("Получить")
    }

    internal val `lambda$_1541587655`: @Composable () -> Unit = {
        Text("Передать союзнику")
    }

    internal val `lambda$15927968`: @Composable RowScope.() -> Unit = {
        Text("Предложить")
    }

    /**
     * Separate from lambda$1533753238 despite the same text; editing one leaves the other
     * unchanged.
     */
    internal val `lambda$_770069922`: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    internal val `lambda$_488202136`: @Composable RowScope.() -> Unit = {
        Text("Принять")
    }

    internal val `lambda$_127327663`: @Composable RowScope.() -> Unit = {
        Text("Отклонить")
    }
}

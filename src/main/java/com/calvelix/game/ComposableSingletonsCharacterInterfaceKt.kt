/*
 * Holds fixed composable lambdas that each emit one Text with a literal string. As properties of a
 * single object, each lambda is created once when the object initializes and every caller shares
 * that instance.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and dialog labels of the character screen.
internal object ComposableSingletonsCharacterInterfaceKt {

    /**
     * The RowScope receiver fits the lambda to a row-scoped content slot, such as a Material3
     * button's content, though the body uses nothing from the scope.
     */
    internal val explanationConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u043d\u044f\u0442\u043d\u043e")
    }

    internal val discardConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c")
    }

    internal val discardDismissLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    /**
     * This title alone has no RowScope receiver, so it fits a plain composable slot.
     */
    internal val discardTitle: @Composable () -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u0440\u0435\u0434\u043c\u0435\u0442?")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
    }

    internal val identifyLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u043f\u043e\u0437\u043d\u0430\u0442\u044c \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e")
    }

    internal val consumeLabel: @Composable RowScope.() -> Unit = {
        Text("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c")
    }

    internal val discardLabel: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u0437 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044f")
    }

    /**
     * It only renders text and holds no click handler or state.
     */
    internal val unusedLabel: @Composable RowScope.() -> Unit = {
        Text("\u041f\u0435\u0440\u0435\u0434\u0430\u0442\u044c \u0441\u043e\u044e\u0437\u043d\u0438\u043a\u0443")
    }
}

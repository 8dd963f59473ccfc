/*
 * Holds fixed Compose lambdas for the game title, a save-retry button label and an en-route dialog
 * title, all drawing plain Text.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * Стандартные лямбды заголовка и кнопок — в отдельный object.
 */
object ComposableSingletonsVisualStyleKt {

    /**
     * BoxWithConstraintsScope is the receiver, so maxWidth, the incoming width constraint, can be
     * read.
     */
    internal val gameTitle: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Размер заголовка зависит от доступной ширины, но не больше 38sp
        val titleSize = min(
            38f,
            maxWidth.value / 8.8f
        )
        Text(
            text = "BLACK\nPROPHECY",
            modifier = Modifier.fillMaxWidth(),
            color = Gold,
            fontSize = titleSize.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif,
            letterSpacing = 2.sp,
            textAlign = TextAlign.Center,
            lineHeight = (titleSize * 1.15f).sp,
        )
    }

    internal val retrySaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Повторить сохранение",
        )
    }

    internal val enRouteTitle: @Composable () -> Unit = {
        Text(
            text = "В пути",
            color = Gold,
            fontFamily = FontFamily.Serif,
        )
    }
}

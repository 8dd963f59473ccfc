/*
 * Builds a Material typography where every text style uses one font family with letter spacing
 * reset, keeping default sizes and weights.
 */
@file:JvmName("MainActivityKt")

package com.calvelix.game

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// Applies the given font to every default Material style and removes letter spacing.
internal fun readableTypography(font:FontFamily):Typography {
    // copy keeps each style's size, weight and line height, changing only the font and spacing.
    fun clean(family:FontFamily,style:TextStyle)=style.copy(fontFamily=family,letterSpacing=0.sp)
    val base=Typography()
    // Arguments are positional, so their order must match the Typography constructor's parameters
    // from displayLarge to labelSmall.
    return Typography(
        clean(font,base.displayLarge),
        clean(font,base.displayMedium),
        clean(font,base.displaySmall),
        clean(font,base.headlineLarge),
        clean(font,base.headlineMedium),
        clean(font,base.headlineSmall),
        clean(font,base.titleLarge),
        clean(font,base.titleMedium),
        clean(font,base.titleSmall),
        clean(font,base.bodyLarge),
        clean(font,base.bodyMedium),
        clean(font,base.bodySmall),
        clean(font,base.labelLarge),
        clean(font,base.labelMedium),
        clean(font,base.labelSmall)
    )
}

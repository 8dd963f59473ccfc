package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is one shared lambda instance, reused by every button given it.
 */
internal val confirmLabel: @Composable RowScope.() -> Unit = { Text("Подтвердить") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
/**
 * U+2212 minus sign, not an ASCII hyphen.
 */
internal val minusLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }
internal val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }
internal val okLabel: @Composable RowScope.() -> Unit = { Text("Понятно") }

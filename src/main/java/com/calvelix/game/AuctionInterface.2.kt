package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can be
 * passed directly as button content.
 */
val refreshLotsLabel: @Composable RowScope.() -> Unit = { Text("Обновить лоты") }

val findInBagLabel: @Composable () -> Unit = { Text("Найти в сумке") }

val backLabel: @Composable RowScope.() -> Unit = { Text("Назад") }

val nextLabel: @Composable RowScope.() -> Unit = { Text("Далее") }

val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

val placeFor24HoursLabel: @Composable () -> Unit = { Text("Выставить на 24 часа") }

val quantityLabel: @Composable () -> Unit = { Text("Количество (до 1000)") }

val goldForWholeLotLabel: @Composable () -> Unit = { Text("Золото за ВЕСЬ лот") }

val placeLabel: @Composable RowScope.() -> Unit = { Text("Выставить") }

val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

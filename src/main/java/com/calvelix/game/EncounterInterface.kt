package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level values keep one lambda instance per label, reused on every recomposition.
 */
private val startRouteText: @Composable () -> Unit = { Text("Начать поход?") }
/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
private val enterButtonText: @Composable RowScope.() -> Unit = { Text("Войти") }
private val backButtonText: @Composable RowScope.() -> Unit = { Text("Назад") }

private val confirmLeaveText: @Composable () -> Unit = { Text("Завершить заход?") }

private val lossText: @Composable () -> Unit = {
    Text("Добыча останется, но для нового захода придётся снова оплатить вход.")
}

private val exitButtonText: @Composable RowScope.() -> Unit = { Text("Выйти") }

private val stayButtonText: @Composable RowScope.() -> Unit = { Text("Остаться") }

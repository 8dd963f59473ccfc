/*
 * Holds the chat screen's fixed text labels as top-level composable lambdas, each created once and
 * reused wherever it is passed as slot content. The receiver type decides which slots accept each
 * one: RowScope lambdas match row-shaped slots such as Material 3 button content, LazyItemScope
 * fits a lazy list item, and the receiverless ones fit plain slots such as a dialog title.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val groupLabel: @Composable() (RowScope.() -> Unit) = { Text("Группа") }

internal val hiddenLabel: @Composable() (RowScope.() -> Unit) = { Text("Скрытые") }

/**
 * Emitted as a lazy-list item, with the text drawn in muted instead of the default text color.
 */
internal val quietMessage: @Composable() (LazyItemScope.() -> Unit) = { Text("Пока тихо. Поздоровайся с другими путниками.", color = muted) }

internal val refreshLabel: @Composable() (RowScope.() -> Unit) = { Text("Обновить") }

private val closeLabel: @Composable() (RowScope.() -> Unit) = { Text("Закрыть") }

internal val inviteToGroupLabel: @Composable() (RowScope.() -> Unit) = { Text("Пригласить в группу") }

internal val hideCharacterLabel: @Composable() (RowScope.() -> Unit) = { Text("Скрыть персонажа") }

internal val reportMessageLabel: @Composable() (RowScope.() -> Unit) = { Text("Пожаловаться на сообщение") }

/**
 * Has no receiver, so it goes into slots typed () -> Unit rather than into button rows.
 */
internal val complaintReasonLabel: @Composable() (() -> Unit) = { Text("Причина жалобы") }

private val cancelLabel: @Composable() (RowScope.() -> Unit) = { Text("Отмена") }

internal val hiddenCharactersLabel: @Composable() (() -> Unit) = { Text("Скрытые персонажи") }

internal val restoreLabel: @Composable() (RowScope.() -> Unit) = { Text("Вернуть") }

internal val closeDialogLabel: @Composable() (RowScope.() -> Unit) = { Text("Закрыть") }

package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver means this label can only be called inside Row content, such as a button's
 * content slot.
 */
@Composable
private fun RowScope.RetreatLabel() = Text("Отступить")
@Composable
private fun RowScope.StayLabel() = Text("Остаться")
@Composable
private fun RetreatQuestion() = Text("Отступить?")
@Composable
private fun RetreatWarning() = Text("Ты выйдешь из боя без награды. Союзники смогут продолжить бой.")
@Composable
private fun LoadingIndicator() = CircularProgressIndicator()
/**
 * Emits no UI, for a composable slot that must show nothing.
 */
@Composable
private fun EmptyPlaceholder() = Unit
@Composable
private fun RowScope.OkLabel() = Text("OK")
@Composable
private fun RowScope.UnderstoodLabel() = Text("Понятно")
/**
 * Same text as UnderstoodLabel, but a separate function, so editing one leaves the others
 * unchanged.
 */
@Composable
private fun RowScope.UnderstoodLabelSecond() = Text("Понятно")
@Composable
private fun RowScope.UnderstoodLabelThird() = Text("Понятно")
@Composable
private fun RowScope.RereadPrologueLabel() = Text("Перечитать пролог")
@Composable
private fun RowScope.MenuLabel() = Text("В меню")
@Composable
private fun CharacterNameLabel() = Text("Имя персонажа")
/**
 * This only displays the name rules; nothing here enforces them.
 */
@Composable
private fun NameRulesHint() = Text("3–16 русских или латинских букв; дефис внутри имени.")

@Composable
private fun RowScope.BackLabel() = Text("Назад")

@Composable
private fun RowScope.LocationTransitionsLabel() = Text("Переходы из локации →")

@Composable
private fun RowScope.ToCharacterLabel() = Text("К персонажу")

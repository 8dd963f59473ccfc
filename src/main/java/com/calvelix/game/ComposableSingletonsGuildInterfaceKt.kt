/*
 * Holds the guild screen's fixed Russian texts as composable lambdas, each built once when the
 * object is initialized and read through a matching getter. Labels typed with a RowScope receiver
 * fit row-style content slots, while the receiver-less ones fit slots that take a plain
 * composable.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas (button labels and dialog titles) used by the guild screen.
internal object ComposableSingletonsGuildInterfaceKt {
  /**
   * The RowScope receiver is never used inside these bodies. It only makes the lambda's type match
   * row-based content slots.
   */
  private var backToLocationsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "‹ К локациям")
  }

  private var refreshLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Обновить")
  }

  private var declineLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отклонить")
  }

  /**
   * This lambda has no receiver, so it cannot go into a RowScope slot, and the RowScope labels
   * cannot go where this one goes.
   */
  private var guildNameText: @Composable () -> Unit = {
    Text(text = "Название гильдии")
  }

  private var exactCharacterNameText: @Composable () -> Unit = {
    Text(text = "Точное имя персонажа")
  }

  private var revokeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отозвать")
  }

  private var transferLeadershipLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Передать лидерство")
  }

  private var expelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Исключить")
  }

  /**
   * This is the only entry that sets a color. It reads MaterialTheme.colorScheme.error when it
   * composes, so the red tone follows whichever theme is active at the call site.
   */
  private var disbandGuildLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Распустить гильдию", color = MaterialTheme.colorScheme.error)
  }

  private var leaveGuildLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Покинуть гильдию")
  }

  private var guildMessageText: @Composable () -> Unit = {
    Text(text = "Сообщение гильдии")
  }

  private var confirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Подтвердить")
  }

  private var cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  private var confirmationTitle: @Composable () -> Unit = {
    Text(text = "Подтверждение")
  }

  /**
   * Every getter returns its private field, and no field is reassigned in this object. Repeated
   * calls therefore hand back the same lambda instance.
   */
  internal fun getBackToLocationsLabel(): @Composable RowScope.() -> Unit = backToLocationsLabel

  internal fun getRefreshLabel(): @Composable RowScope.() -> Unit = refreshLabel

  internal fun getDeclineLabel(): @Composable RowScope.() -> Unit = declineLabel

  internal fun getGuildNameText(): @Composable () -> Unit = guildNameText

  internal fun getExactCharacterNameText(): @Composable () -> Unit = exactCharacterNameText

  internal fun getRevokeLabel(): @Composable RowScope.() -> Unit = revokeLabel

  internal fun getTransferLeadershipLabel(): @Composable RowScope.() -> Unit = transferLeadershipLabel

  internal fun getExpelLabel(): @Composable RowScope.() -> Unit = expelLabel

  internal fun getDisbandGuildLabel(): @Composable RowScope.() -> Unit = disbandGuildLabel

  internal fun getLeaveGuildLabel(): @Composable RowScope.() -> Unit = leaveGuildLabel

  internal fun getGuildMessageText(): @Composable () -> Unit = guildMessageText

  internal fun getConfirmLabel(): @Composable RowScope.() -> Unit = confirmLabel

  internal fun getCancelLabel(): @Composable RowScope.() -> Unit = cancelLabel

  /**
   * Like the other getters, this one uses a receiver-less type, so it matches only plain
   * composable slots.
   */
  internal fun getConfirmationTitle(): @Composable () -> Unit = confirmationTitle
}

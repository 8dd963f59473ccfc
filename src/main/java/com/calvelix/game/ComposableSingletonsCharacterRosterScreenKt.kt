package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label lambdas for the buttons and the new-character dialog of the character roster screen.
internal object ComposableSingletonsCharacterRosterScreenKt {

  /**
   * Each label reads no state, so one shared instance serves every call site.
   */
  internal val playLabel: @Composable RowScope.() -> Unit = {
    Text("Играть")
  }

  internal val refreshListLabel: @Composable RowScope.() -> Unit = {
    Text("Обновить список")
  }

  internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text("Выйти из аккаунта")
  }

  internal val newCharacterTitle: @Composable () -> Unit = {
    Text("Новый персонаж")
  }

  internal val nameText: @Composable () -> Unit = {
    Text("Имя")
  }

  /**
   * This lambda shares its source position with the next one, and the distinct keys keep the two
   * apart.
   */
  internal val createLabel: @Composable RowScope.() -> Unit = {
    Text("Создать")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }
}

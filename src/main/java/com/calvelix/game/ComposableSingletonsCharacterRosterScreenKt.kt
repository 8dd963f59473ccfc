package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label lambdas for the buttons and the new-character dialog of the character roster screen.
internal object ComposableSingletonsCharacterRosterScreenKt {

  /**
   * Each label reads no state, so one shared instance serves every call site.
   */
  internal val `lambda$746098113`: @Composable RowScope.() -> Unit = {
    Text("Играть")
  }

  internal val `lambda$-711731383`: @Composable RowScope.() -> Unit = {
    Text("Обновить список")
  }

  internal val `lambda$-223797070`: @Composable RowScope.() -> Unit = {
    Text("Выйти из аккаунта")
  }

  internal val `lambda$-444102767`: @Composable () -> Unit = {
    Text("Новый персонаж")
  }

  internal val `lambda$1187277730`: @Composable () -> Unit = {
    Text("Имя")
  }

  /**
   * This lambda shares its source position with the next one, and the distinct keys keep the two
   * apart.
   */
  internal val `lambda$-1267985270`: @Composable RowScope.() -> Unit = {
    Text("Создать")
  }

  internal val `lambda$-882122868`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }
}
